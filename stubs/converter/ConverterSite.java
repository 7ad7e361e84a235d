// Stand-in for the converter site (a server that can't be had here), on the JDK's own HTTP server.
// It keeps each uploaded document with its page options, answers the upload with the query of its
// conversion page, serves that page, a PDF for each upload and the site's Dropbox page listing
// the uploads (Dropbox sign-in is not rebuilt). Rendering Word is a renderer's work: the PDF is
// one page of the requested size and orientation that names the uploaded file.
//   java stubs/converter/ConverterSite.java [port]   (port 80 by default, as the app's strings say)
package converter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConverterSite {
    /** The multipart part the app sends its document in (the app's string upnametext). */
    static final String PART_NAME = "file";

    /** One uploaded document with the options it came with. */
    public static final class Upload {
        public final byte[] data;
        public final String orientation, pageSize, filename;

        Upload(byte[] data, Map<String, String> query) {
            this.data = data;
            orientation = query.getOrDefault("orientation", "portrait");
            pageSize = query.getOrDefault("page_size", "a4");
            filename = query.getOrDefault("filename", "document");
        }
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ConverterSite(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new ConverterSite(port);
        System.out.println("Converter stand-in on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Upload upload = find(query.get("upload"));
        if (path.equals("/upload") && exchange.getRequestMethod().equals("POST")) {
            byte[] data = part(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Type"));
            if (data == null || data.length == 0) {
                send(exchange, 200, "text/plain", "Error: no document was received, please choose the file again.");
                return;
            }
            uploads.add(new Upload(data, query));
            send(exchange, 200, "text/plain", "?upload=" + uploads.size() + "&step=convert");
        } else if (path.equals("/") && upload != null) {
            send(exchange, 200, "text/html", "<html><body><h1>" + upload.filename + "</h1><p>Converted to PDF ("
                    + upload.pageSize + ", " + upload.orientation + ").</p><p>" + downloadLink(query.get("upload"))
                    + "</p><p><a href=\"/#_chooser\">Convert another file</a></p></body></html>");
        } else if (path.equals("/download-pdf") && upload != null) {
            send(exchange, 200, "application/pdf", pdf(upload));
        } else if (path.equals("/dropbox")) {
            StringBuilder page = new StringBuilder("<html><body><h1>Your files</h1>");
            if (query.containsKey("error")) {
                page.append("<p>").append(query.get("error")).append("</p>");
            }
            for (int i = 1; i <= uploads.size(); i++) {
                page.append("<p>").append(downloadLink(String.valueOf(i))).append("</p>");
            }
            send(exchange, 200, "text/html", page.append("<p><a href=\"/#_upload_chooser\">Upload a file</a></p></body></html>").toString());
        } else {
            send(exchange, 404, "text/plain", "Error: not found");
        }
    }

    private Upload find(String id) {
        if (id == null || !id.matches("\\d+") || Integer.parseInt(id) < 1 || Integer.parseInt(id) > uploads.size()) {
            return null;
        }
        return uploads.get(Integer.parseInt(id) - 1);
    }

    private String downloadLink(String id) {
        String name = find(id).filename;
        return "<a href=\"/download-pdf?upload=" + id + "&filename=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "\">" + name + ".pdf</a>";
    }

    /** The bytes of the multipart part named PART_NAME, or null when there is none. */
    static byte[] part(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the document's bytes come back unchanged
        for (String section : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = section.indexOf("\r\n\r\n");
            if (headerEnd > 0 && section.substring(0, headerEnd).contains("name=\"" + PART_NAME + "\"")) {
                String content = section.substring(headerEnd + 4);
                return content.substring(0, Math.max(0, content.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** A one-page PDF of the upload's page size and orientation that names the uploaded file. */
    static String pdf(Upload upload) {
        Map<String, int[]> sizes = Map.of("a3", new int[] {842, 1191}, "a4", new int[] {595, 842},
                "a5", new int[] {420, 595}, "letter", new int[] {612, 792}, "legal", new int[] {612, 1008});
        int[] size = sizes.getOrDefault(upload.pageSize, sizes.get("a4"));
        int width = upload.orientation.equals("landscape") ? size[1] : size[0];
        int height = upload.orientation.equals("landscape") ? size[0] : size[1];
        String text = ("Converted from " + upload.filename).replaceAll("([()\\\\])", "\\\\$1");
        String content = "BT /F1 18 Tf 50 " + (height - 80) + " Td (" + text + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefStart = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xrefStart).append("\n%%EOF\n").toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
