/*
 * Stand-in for the browser's server, which cannot be had here. It serves the pages, images,
 * widget lists and media of a folder of site files over the protocol of README.md:
 *
 *     java -cp target/classes server.PageServer PORT FOLDER [BIND-HOST]
 *
 * PORT takes the tab connections (a thread each), PORT+1 serves HTTP: GET /media/REL (a file of
 * FOLDER; /media/DIR:554/NAME, the streamed address, is DIR/NAME), GET /files/ (the names in
 * FOLDER/files), GET, PUT and POST /files/NAME.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class PageServer
{
    static File root;
    static String host;
    static int httpPort;
    /** The recorded select choices by "page-file source"; the toggled sets of multiple choices. */
    static final Map<String, Integer> choices = new ConcurrentHashMap<>();
    static final Map<String, Set<Integer>> toggled = new ConcurrentHashMap<>();
    static final List<Widget> widgets = new ArrayList<>();

    static final class Widget
    {
        int id, position;
        String title, subtitle, icon, url;
        volatile boolean added;
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.err.println("usage: java server.PageServer PORT FOLDER [BIND-HOST]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        root = new File(args[1]).getCanonicalFile();
        host = (args.length > 2) ? args[2] : "127.0.0.1";
        httpPort = port + 1;
        for (String line : lines(new File(root, "widgets.txt")))
        {
            String[] f = line.split("\\|", -1);
            if (f.length < 6 || !f[0].trim().matches("\\d{1,9}"))
            {
                System.out.println("widgets.txt: skipped line: " + line);
                continue;
            }
            Widget w = new Widget();
            w.id = Integer.parseInt(f[0].trim());
            w.position = widgets.size();
            w.title = f[1];
            w.subtitle = f[2];
            w.icon = f[3].trim();
            w.added = f[4].trim().equals("1");
            w.url = f[5].trim();
            widgets.add(w);
        }
        InetAddress address = InetAddress.getByName(host);
        HttpServer http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        http.createContext("/media/", PageServer::media);
        http.createContext("/files/", PageServer::files);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        ServerSocket server = new ServerSocket(port, 50, address);
        System.out.println("PageServer: serving " + root + " to tabs on " + host + ":" + port
                           + ", HTTP on " + host + ":" + httpPort + " (" + widgets.size() + " widgets)");
        for (int n = 1; ; n++)
        {
            new Connection(server.accept(), n).start();
        }
    }

    /** One tab's connection: reads its commands and answers each with its frames. */
    static final class Connection extends Thread
    {
        final Socket socket;
        final int number;
        OutputStream out;
        /**
         * The URL of the last page sent, its file (the key of its select choices), the select
         * sources it holds and the one just sent.
         */
        String current, file, pending;
        Set<String> sources = new HashSet<>();
        int nextImage = 1;
        final Map<String, Integer> imageIds = new HashMap<>();
        /** The last DFC host, PF profile name, ... sent; the size wanted of each media id. */
        final Map<String, String> recorded = new HashMap<>(), wanted = new HashMap<>();

        Connection(Socket socket, int number)
        {
            this.socket = socket;
            this.number = number;
        }

        public void run()
        {
            System.out.println("tab-connection " + number + " opened");
            try (Socket s = socket)
            {
                InputStream in = new BufferedInputStream(s.getInputStream());
                out = new BufferedOutputStream(s.getOutputStream());
                String line;
                while ((line = readLine(in)) != null)
                {
                    if (line.isEmpty())
                    {
                        continue;
                    }
                    System.out.println("tab-connection " + number + ": " + line);
                    try
                    {
                        handle(line);
                    }
                    catch (Exception e)
                    {
                        frame("ER", (e instanceof IOException) ? "Server error: " + e.getMessage() : "Bad command: " + line);
                    }
                    out.flush();
                }
            }
            catch (IOException e)
            {
            }
            System.out.println("tab-connection " + number + " closed");
        }

        void handle(String line) throws IOException
        {
            if (!line.startsWith("<") || !line.endsWith(">"))
            {
                frame("ER", "Unknown command: " + line);
                return;
            }
            String c = line.substring(1, line.length() - 1);
            String[] a = c.split(" ");
            if (sources.contains(c))
            {
                pending = c;
                ok();
            }
            else if (c.startsWith("url,"))
            {
                page(resolve(current, c.substring(4)));
            }
            else if (c.startsWith("lm,") || c.startsWith("dm,"))
            {
                choose(c.startsWith("dm,"), Integer.parseInt(c.substring(3).trim()));
            }
            else if (c.startsWith("mp,"))
            {
                String[] f = c.split(",");
                wanted.put(f[1], f[2] + "x" + f[3]);
                System.out.println("tab-connection " + number + ": media " + f[1] + " wanted at " + f[2] + " x " + f[3]);
                ok();
            }
            else if (a[0].equals("WG"))
            {
                widget(a);
            }
            else if (a[0].equals("GV"))
            {
                String rest = c.substring(4 + a[1].length());
                String url = resolve(current, rest.substring(0, Math.min(Integer.parseInt(a[1]), rest.length())));
                File f = fileFor(url);
                String rel = (f == null || !f.isFile()) ? null : root.toPath().relativize(f.toPath()).toString();
                frame("GV", (rel == null) ? "unknown"
                      : "|http://" + host + ":" + httpPort + "/media/" + encode(rel.replace(File.separatorChar, '/')) + "|finished|");
            }
            else if (a[0].matches("DFC|PF|FO|RF"))
            {
                recorded.put(a[0], c.substring(a[0].length()).trim());
                ok();
            }
            else if (a[0].equals("LP") || a[0].equals("LN"))
            {
                String id = a[0].equals("LP") ? a[2] : a[3];
                String name = a[0].equals("LP") ? "bookmarks.txt" : "items.txt";
                for (String entry : lines(new File(root, name)))
                {
                    String[] f = entry.split("\\|");
                    if (f.length >= 3 && f[0].trim().equals(id))
                    {
                        page(resolve(current, f[2].trim()));
                        return;
                    }
                }
                send(null, null, "title Not found\ntext No entry " + id + " in " + name + "\n", new HashSet<>());
            }
            else if (a[0].equals("LS") && a.length == 2)
            {
                // The bookmarks (25) or the items (27), one "ID|TYPE|TITLE" line each.
                StringBuilder list = new StringBuilder();
                for (String entry : lines(new File(root, a[1].equals("25") ? "bookmarks.txt" : "items.txt")))
                {
                    String[] f = entry.split("\\|");
                    if (f.length >= 3)
                    {
                        list.append(f[0].trim()).append('|').append((f.length > 3) ? f[3].trim() : "0").append('|').append(f[1]).append('\n');
                    }
                }
                frame("LS", list.toString().getBytes(UTF_8), a[1]);
            }
            else
            {
                frame("ER", "Unknown command: " + line);
            }
        }

        /** Records choice n of the select box whose source came just before (or "-"). */
        void choose(boolean multiple, int n) throws IOException
        {
            pending = (pending == null) ? "-" : pending;
            String key = file + " " + pending;
            if (multiple)
            {
                Set<Integer> set = toggled.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
                if (!set.remove(n))
                {
                    set.add(n);
                }
                System.out.println("tab-connection " + number + ": " + current + " " + pending + " chosen " + new TreeSet<>(set));
            }
            choices.put(key, n);
            pending = null;
            ok();
        }

        /** Answers a page request: the IM frames of its images, then its PG frame. */
        void page(String url) throws IOException
        {
            File f = fileFor(url);
            String type = (f == null || !f.isFile()) ? "none" : type(f.getName());
            String pg = "";
            Set<String> found = new HashSet<>();
            if (type == null)
            {
                for (String line : new String(Files.readAllBytes(f.toPath()), UTF_8).split("\r?\n"))
                {
                    pg += rewrite(url, f.getPath(), line, found) + "\n";
                }
            }
            else if (type.equals("none"))
            {
                pg = "title Not found\ntext No page at " + url + "\n";
            }
            else
            {
                pg = "title " + f.getName() + "\n" + (type.startsWith("image") ? image(url, url, f.getName())
                     : rewrite(url, null, "media " + (type.startsWith("audio") ? "1 176 24 " : "0 176 144 ") + url, found)) + "\n";
            }
            send(url, (f == null) ? url : f.getPath(), pg, found);
        }

        void send(String url, String key, String page, Set<String> found) throws IOException
        {
            if (url != null)
            {
                current = url;
                file = key;
            }
            sources = found;
            frame("PG", (url == null) ? page : "url " + url + "\n" + page);
        }

        /** Rewrites a line of the authored page format at url (in file) into the client's format. */
        String rewrite(String url, String key, String line, Set<String> found) throws IOException
        {
            String[] f = line.trim().split(" ", 5);
            if (f[0].equals("image") && f.length > 1)
            {
                return image(url, f[1], line.trim().substring(6 + f[1].length()).trim());
            }
            if (f[0].equals("select") && f.length == 5)
            {
                found.add(f[3]);
                Integer chosen = choices.get(key + " " + f[3]);
                return (chosen == null) ? line : "select " + f[1] + " " + chosen + " " + f[3] + " " + f[4];
            }
            if (f[0].equals("media") && f.length == 5)
            {
                return "media " + f[1] + " " + f[2] + " " + f[3] + " " + resolve(url, f[4]).replace(" ", "%20");
            }
            return line;
        }

        /** Sends the image at path (relative to page) as an IM frame and gives its image line. */
        String image(String page, String path, String alt) throws IOException
        {
            String url = resolve(page, path);
            File f = fileFor(url);
            // An image keeps its id on this connection, so that the browser's cache finds it again.
            int id = imageIds.computeIfAbsent(url, k -> nextImage++);
            int[] size = {40, 20};
            if (f != null && f.isFile())
            {
                byte[] data = Files.readAllBytes(f.toPath());
                int[] s = size(data);
                size = (s == null) ? size : s;
                frame("IM", data, "" + id);
            }
            return "image " + id + " " + size[0] + " " + size[1] + " " + url.replace(" ", "%20") + " mc," + id + " " + alt;
        }

        void widget(String[] a) throws IOException
        {
            int token = Integer.parseInt(a[1]);
            if (token == 0 || token == 1)
            {
                frame("WG", block(token), null);
                return;
            }
            if (token < 2 || token > 4)
            {
                frame("ER", "Unknown command: <WG " + token + ">");
                return;
            }
            Widget w = null;
            String id = (token == 2) ? a[4] : a[2];
            for (Widget each : widgets)
            {
                w = (Integer.toString(each.id).equals(id)) ? each : w;
            }
            if (w == null)
            {
                frame("ER", "Unknown widget: " + id);
            }
            else if (token == 2)
            {
                page(resolve(current, w.url));
            }
            else
            {
                w.added = (token == 3);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                put(b, token, -1);
                put(b, 0x00, w.id);
                put(b, 0x04, w.added ? 1 : 0);
                b.write(0xFF);
                frame("WG", b.toByteArray(), null);
            }
        }

        void ok() throws IOException
        {
            frame("OK", new byte[0], null);
        }

        void frame(String kind, String text) throws IOException
        {
            frame(kind, text.getBytes(UTF_8), null);
        }

        void frame(String kind, byte[] payload, String argument) throws IOException
        {
            String header = "<" + kind + " " + payload.length + ((argument == null) ? "" : " " + argument) + ">\r\n";
            out.write(header.getBytes(UTF_8));
            out.write(payload);
        }
    }

    /** The widget list block of token 0 (all widgets) or 1 (the added ones). */
    static byte[] block(int token) throws IOException
    {
        List<Widget> list = new ArrayList<>();
        for (Widget w : widgets)
        {
            if (token == 0 || w.added)
            {
                list.add(w);
            }
        }
        byte[][] icons = new byte[list.size()][];
        int margin = 0;
        for (int i = 0; i < icons.length; i++)
        {
            File f = new File(root, list.get(i).icon);
            icons[i] = (list.get(i).icon.isEmpty() || !f.isFile()) ? null : Files.readAllBytes(f.toPath());
            int[] size = (icons[i] == null) ? null : size(icons[i]);
            margin = (size == null) ? margin : Math.max(margin, size[0]);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        put(b, token, (margin == 0) ? 32 : margin);
        put(b, -1, 2);
        for (int i = 0; i < icons.length; i++)
        {
            Widget w = list.get(i);
            put(b, 0x00, w.id);
            put(b, 0x01, w.position);
            bytes(b, 0x02, w.title.getBytes(UTF_8));
            bytes(b, 0x05, w.subtitle.getBytes(UTF_8));
            put(b, 0x04, w.added ? 1 : 0);
            if (icons[i] != null)
            {
                bytes(b, 0x03, icons[i]);
            }
        }
        b.write(0xFF);
        return b.toByteArray();
    }

    static void bytes(ByteArrayOutputStream b, int action, byte[] data)
    {
        put(b, action, data.length);
        b.write(data, 0, data.length);
    }

    /**
     * Writes the action byte (none if negative), then the value (none if negative) as a varint: 7
     * bits a byte, most significant first; only the last byte has its high bit set.
     */
    static void put(ByteArrayOutputStream b, int action, int value)
    {
        if (action >= 0)
        {
            b.write(action);
        }
        int groups = 0;
        for (int v = value >>> 7; v != 0; v >>>= 7)
        {
            groups++;
        }
        for (int i = (value < 0) ? -1 : groups; i >= 0; i--)
        {
            b.write(((value >>> (7 * i)) & 0x7F) | ((i == 0) ? 0x80 : 0));
        }
    }

    /** The width and height in the header of a PNG image, or null. */
    static int[] size(byte[] b)
    {
        boolean png = b.length >= 24 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        return png ? new int[] {ByteBuffer.wrap(b).getInt(16), ByteBuffer.wrap(b).getInt(20)} : null;
    }

    /** The MIME type of a non-page file by its name, or null for a page file. */
    static String type(String name)
    {
        String n = name.toLowerCase();
        String[] types = {".png", "image/png", ".jpg", "image/jpeg", ".gif", "image/gif",
                          ".3gp", "video/3gpp", ".mp3", "audio/mpeg", ".wav", "audio/x-wav"};
        for (int i = 0; i < types.length; i += 2)
        {
            if (n.endsWith(types[i]))
            {
                return types[i + 1];
            }
        }
        return null;
    }

    /** ref made absolute against base (an absolute URL or null): scheme://host/path. */
    static String resolve(String base, String ref)
    {
        ref = ref.trim();
        if (ref.contains("://"))
        {
            return normalize(ref);
        }
        if (base == null)
        {
            return normalize("http://" + ref.replaceFirst("^/+", ""));
        }
        int path = base.indexOf('/', base.indexOf("://") + 3);
        return normalize(ref.startsWith("/") ? base.substring(0, path) + ref : base.substring(0, base.lastIndexOf('/') + 1) + ref);
    }

    /** Drops query and fragment, lowers scheme and host, and resolves "." and ".." in the path. */
    static String normalize(String url)
    {
        int s = url.indexOf("://");
        String rest = url.substring(s + 3).replaceAll("[?#].*", "");
        int slash = rest.indexOf('/');
        String[] parts = ((slash < 0) ? "" : rest.substring(slash + 1)).split("/", -1);
        List<String> path = new ArrayList<>();
        for (String part : parts)
        {
            if (part.equals("..") && !path.isEmpty())
            {
                path.remove(path.size() - 1);
            }
            else if (!part.matches("\\.{0,2}"))
            {
                path.add(part);
            }
        }
        boolean folder = parts[parts.length - 1].matches("\\.{0,2}") && !path.isEmpty();
        return url.substring(0, s).toLowerCase() + "://" + ((slash < 0) ? rest : rest.substring(0, slash)).toLowerCase()
               + "/" + String.join("/", path) + (folder ? "/" : "");
    }

    /** The file of FOLDER a normalized URL names (index.page, else index.html, for a folder). */
    static File fileFor(String url)
    {
        try
        {
            String rest = url.substring(url.indexOf("://") + 3);
            if (rest.startsWith("/"))
            {
                return null;
            }
            String rel = URLDecoder.decode(rest.replace("+", "%2B"), "UTF-8");
            File f = new File(root, rel);
            if (rel.endsWith("/") || f.isDirectory())
            {
                File index = new File(f, "index.page");
                f = (!index.exists() && new File(f, "index.html").exists()) ? new File(f, "index.html") : index;
            }
            return inside(f);
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    /** The file if it lies within FOLDER, else null. */
    static File inside(File f) throws IOException
    {
        f = f.getCanonicalFile();
        return f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
    }

    /** Percent-encodes all but a-z 0-9 / . _ - ~, so the text survives the client's lower-casing. */
    static String encode(String text)
    {
        StringBuilder s = new StringBuilder();
        for (byte b : text.getBytes(UTF_8))
        {
            char c = (char) (b & 0xFF);
            s.append((c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || "/._-~".indexOf(c) >= 0) ? "" + c : String.format("%%%02X", c & 0xFF));
        }
        return s.toString();
    }

    /** The non-empty lines of a text file that do not start with '#'; none when it is missing. */
    static List<String> lines(File f) throws IOException
    {
        List<String> lines = new ArrayList<>();
        if (f.isFile())
        {
            for (String line : Files.readAllLines(f.toPath(), UTF_8))
            {
                if (!line.trim().isEmpty() && !line.startsWith("#"))
                {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
            {
                return (line.size() == 0) ? null : line.toString("UTF-8");
            }
            if (c != '\r')
            {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    static void media(HttpExchange x) throws IOException
    {
        // A streamed address (Stream videos) has the streaming port :554 before its last '/'.
        File f = inside(new File(root, x.getRequestURI().getPath().substring(7).replaceFirst(":554(/[^/]*)$", "$1")));
        boolean found = x.getRequestMethod().equals("GET") && f != null && f.isFile();
        reply(x, found ? 200 : 404, found ? type(f.getName()) : null, found ? Files.readAllBytes(f.toPath()) : new byte[0]);
    }

    static void files(HttpExchange x) throws IOException
    {
        String name = x.getRequestURI().getPath().substring(7);
        String method = x.getRequestMethod();
        File folder = new File(root, "files");
        File f = new File(folder, name);
        if (name.isEmpty() && method.equals("GET"))
        {
            String[] names = folder.isDirectory() ? folder.list() : new String[0];
            Arrays.sort(names);
            reply(x, 200, "text/plain; charset=utf-8", (String.join("\n", names) + (names.length > 0 ? "\n" : "")).getBytes(UTF_8));
        }
        else if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith("."))
        {
            reply(x, 400, null, new byte[0]);
        }
        else if (method.equals("GET"))
        {
            reply(x, f.isFile() ? 200 : 404, type(name), f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
        }
        else if (method.equals("PUT") || method.equals("POST"))
        {
            folder.mkdirs();
            Files.copy(x.getRequestBody(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            reply(x, 200, "text/plain", ("stored " + name + "\n").getBytes(UTF_8));
        }
        else
        {
            reply(x, 405, null, new byte[0]);
        }
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException
    {
        System.out.println("http: " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code);
        x.getResponseHeaders().set("Content-Type", (type == null) ? "application/octet-stream" : type);
        x.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
