// Stand-in for the "engine" PHP backend and for the dispatch and drivers' side, which are other
// machines: one small in-memory server on 127.0.0.1, http on port 80 and https on port 443, that
// answers the *.php forms the app posts and serves the slide and food pictures. driver.php is its own
// form that stands for the drivers' app (move, change the stage, end the order, write as the driver).
package engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Engine {
    public static final class User {
        public String nama, pass, notelp, email, mylokasi = "2.98535799999,99.6294764";
        public long saldo;
        boolean online;
        public final List<byte[]> transfers = new ArrayList<>();

        String record() {
            return nama + "A99" + pass + "A99" + notelp + "A99" + email + "A99" + mylokasi + "A99" + saldo;
        }
    }

    static final class Driver {
        final String id, nama, plat, phone;
        double lat, lng;
        boolean busy;

        Driver(String id, String nama, String plat, String phone, double lat, double lng) {
            this.id = id;
            this.nama = nama;
            this.plat = plat;
            this.phone = phone;
            this.lat = lat;
            this.lng = lng;
        }
    }

    static final class Message {
        final int sender;
        final String text, time;
        boolean read;

        Message(int sender, String text) {
            this.sender = sender;
            this.text = text;
            time = new SimpleDateFormat("HH:mm").format(new Date());
        }
    }

    static final class Order {
        String id, nama, tugas, datalintasan, status = "proses", iddriver = "", time, grade = "-1";
        String[] fields;
        int stage;
        final List<Message> chats = new ArrayList<>();
    }

    static final class Food {
        final String kode, warung, food, address, position;
        final int price;

        Food(String kode, String warung, String food, String address, String position, int price) {
            this.kode = kode;
            this.warung = warung;
            this.food = food;
            this.address = address;
            this.position = position;
            this.price = price;
        }
    }

    public static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Order> orders = new LinkedHashMap<>();
    static final List<Driver> drivers = new ArrayList<>();
    static final List<Food> foods = new ArrayList<>();
    private static boolean started;
    /** The forms that came with a password over plain http. */
    public static final Set<String> plain = ConcurrentHashMap.newKeySet();
    /** How long makeorder.php takes to answer, as on a slow network. */
    public static volatile long orderDelay;

    /** Starts both servers once; a second start in the same machine finds the ports taken and keeps the first. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        drivers.add(new Driver("7", "Budi Santoso", "BK 1234 AB", "081211110001", 2.9900, 99.6300));
        drivers.add(new Driver("8", "Andi Lubis", "BK 5678 CD", "081211110002", 2.9800, 99.6250));
        drivers.add(new Driver("9", "Sari Nasution", "BK 9012 EF", "081211110003", 2.9950, 99.6200));
        foods.add(new Food("F01", "Warung Bu Tini", "Nasi Goreng", "Jl. Merdeka 1", "2.987,99.631", 15000));
        foods.add(new Food("F02", "Warung Pak Amat", "Mie Aceh", "Jl. Sudirman 5", "2.982,99.627", 18000));
        foods.add(new Food("F03", "Kedai Sore", "Sate Padang", "Jl. Imam Bonjol 3", "2.991,99.633", 20000));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
            http.createContext("/", Engine::handle);
            http.start();
            char[] password = System.getProperty("engine.password").toCharArray();
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("engine.keystore"))) {
                store.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(store, password);
            // Robolectric puts Conscrypt first among the providers, and the JDK's own TLS server
            // then fails, so the server's context is Conscrypt's too.
            SSLContext ssl = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", Engine::handle);
            https.start();
        } catch (BindException e) {
            // already serving from an earlier start in this machine
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/engine/slide/") || path.startsWith("/engine/food/")) {
                int hash = name.hashCode();
                send(ex, "image/jpeg", jpeg(new Color(80 + (hash & 0x7f), 80 + (hash >> 7 & 0x7f), 80 + (hash >> 14 & 0x7f))));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = form(new String(body, StandardCharsets.UTF_8));
            if (p.containsKey("pass") && !(ex instanceof HttpsExchange)) {
                plain.add(name);
            }
            if (name.equals("makeorder.php")) {
                try {
                    Thread.sleep(orderDelay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            String answer;
            synchronized (Engine.class) {
                answer = answer(name, p);
            }
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            send(ex, "text/html; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    static String answer(String name, Map<String, String> p) {
        String nama = p.getOrDefault("nama", "");
        User user = users.get(nama);
        boolean auth = user != null && user.pass.equals(p.get("pass"));
        switch (name) {
            case "logincustomer.php":
                if (user == null) {
                    return "1";
                }
                if (!auth) {
                    return "2";
                }
                if (user.online) {
                    return "3";
                }
                user.online = true;
                return user.record();
            case "daftarcustomer.php":
                if (users.containsKey(nama)) {
                    return "1";
                }
                for (User u : users.values()) {
                    if (u.email.equals(p.get("email"))) {
                        return "2";
                    }
                    if (u.notelp.equals(p.get("phone"))) {
                        return "3";
                    }
                }
                User baru = new User();
                baru.nama = nama;
                baru.pass = p.get("pass");
                baru.email = p.get("email");
                baru.notelp = p.get("phone");
                baru.online = true;
                users.put(nama, baru);
                return baru.record();
            case "logoutcustomer.php":
                if (user == null) {
                    return "Akun tidak dikenal";
                }
                user.online = false;
                return "Anda telah keluar";
            case "getlistfood.php":
                List<String> list = new ArrayList<>();
                for (Food f : foods) {
                    list.add(String.join("Q212Q", f.kode, f.warung, f.food, f.address, f.position, String.valueOf(f.price)));
                }
                return String.join("SFRKUAT", list);
            case "driver.php":
                return driver(orders.get(p.get("idorder")), p);
            default:
                if (name.endsWith(".php") && !auth) {
                    return "gagal";
                }
                return customer(name, user, p);
        }
    }

    private static String customer(String name, User user, Map<String, String> p) {
        String[] tugas = p.getOrDefault("Tugas", "").split("A99");
        Order order = orders.get(p.containsKey("idorder") ? p.get("idorder") : name.startsWith("chatload") ? p.get("tugas") : tugas[0]);
        if (order != null && !order.nama.equals(user.nama)) {
            order = null;
        }
        switch (name) {
            case "sendmydata.php":
                user.mylokasi = p.getOrDefault("mylokasi", user.mylokasi);
                return user.record();
            case "changemydata.php":
                for (User u : users.values()) {
                    if (u != user && u.email.equals(p.get("email"))) {
                        return "Email sudah terdaftar";
                    }
                    if (u != user && u.notelp.equals(p.get("nope"))) {
                        return "Nomor Handphone sudah terdaftar";
                    }
                }
                user.email = p.get("email");
                user.notelp = p.get("nope");
                user.pass = p.get("newp");
                return "Data berhasil diubah";
            case "sendmytransfer.php":
                try {
                    user.transfers.add(Base64.getMimeDecoder().decode(p.getOrDefault("encodebase64", "")));
                } catch (IllegalArgumentException e) {
                    return "Gambar tidak valid";
                }
                return "Bukti transfer terkirim, saldo akan diperiksa";
            case "getlistorder.php":
                List<String> list = new ArrayList<>();
                for (Order o : orders.values()) {
                    if (o.nama.equals(user.nama)) {
                        String[] f = o.fields;
                        list.add(String.join("Q212Q", f[0], o.status, f[2], o.time, o.id, o.iddriver, f[1], f[2], o.datalintasan, f[6], f[5]));
                    }
                }
                return String.join("SFRKUAT", list);
            case "makeorder.php":
                if (tugas.length < 7) {
                    return "gagal";
                }
                Order o = new Order();
                o.id = String.valueOf(1000 + orders.size() + 1);
                o.nama = user.nama;
                o.tugas = p.get("Tugas");
                o.fields = tugas;
                o.datalintasan = p.getOrDefault("datalintasan", "");
                o.time = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
                orders.put(o.id, o);
                StringBuilder answer = new StringBuilder(o.id);
                for (Driver d : drivers) {
                    if (!d.busy) {
                        answer.append("A99").append(d.lat).append(',').append(d.lng);
                    }
                }
                return answer.toString();
            default:
                return order == null ? "gagal" : order(name, order, tugas, p);
        }
    }

    private static String order(String name, Order order, String[] tugas, Map<String, String> p) {
        Driver driver = driver(order.iddriver);
        switch (name) {
            case "getiddriver.php":
            case "regetiddriver.php":
                if (order.status.equals("batal")) {
                    return "batal";
                }
                if (driver == null) {
                    String[] from = tugas[1].split(",");
                    double best = Double.MAX_VALUE;
                    for (Driver d : drivers) {
                        double dist = Math.hypot(d.lat - Double.parseDouble(from[0]), d.lng - Double.parseDouble(from[1]));
                        if (!d.busy && dist < best) {
                            best = dist;
                            driver = d;
                        }
                    }
                    if (driver == null) {
                        return "";
                    }
                    driver.busy = true;
                    order.iddriver = driver.id;
                }
                return driver.id;
            case "costumerdata.php":
                if (driver == null) {
                    return order.status + "A99" + "0A99" + "0A99" + "-A99-A99-A99" + "0,0A99" + order.stage + "A99" + order.grade;
                }
                int unread = 0;
                for (Message m : order.chats) {
                    if (m.sender == 2 && !m.read) {
                        unread++;
                    }
                }
                return order.status + "A99" + (order.status.equals("proses") ? "1" : "0") + "A99" + unread + "A99" + driver.nama + "A99"
                        + driver.plat + "A99" + driver.phone + "A99" + driver.lat + "," + driver.lng + "A99" + order.stage + "A99" + order.grade;
            case "actionorder.php":
                if (driver != null) {
                    driver.busy = false;
                }
                order.iddriver = "";
                order.stage = 0;
                order.status = tugas.length > 1 && tugas[1].equals("proses") ? "proses" : "batal";
                return order.status;
            case "finishorder.php":
                order.grade = p.getOrDefault("tugas", "-1");
                return "Terima kasih";
            case "chatloadcostumer.php":
                List<String> msgs = new ArrayList<>();
                int notRead = 0;
                for (Message m : order.chats) {
                    msgs.add(m.sender + "Q212Q" + m.text + "Q212Q" + m.time);
                    if (m.sender == 1 && !m.read) {
                        notRead++;
                    }
                    if (m.sender == 2) {
                        m.read = true;
                    }
                }
                String presence = driver != null && order.status.equals("proses") ? "1" : "0";
                return String.join("A99", msgs) + "SFRKUAT" + presence + "SFRKUAT" + notRead;
            case "addchatcostumer.php":
                order.chats.add(new Message(1, p.getOrDefault("tugas", "")));
                return "1";
            case "typingcostumer.php":
                return "1";
            case "taskloadercustom.php":
                if (order.fields[0].equals("kifood")) {
                    for (Food f : foods) {
                        if (f.kode.equals(order.fields[7])) {
                            return order.tugas + "A99" + f.warung + "A99" + f.food;
                        }
                    }
                }
                return order.tugas;
            default:
                return null;
        }
    }

    /** The drivers' side: moves the order's driver, changes the stage, ends the order or writes as the driver. */
    private static String driver(Order order, Map<String, String> p) {
        if (order == null) {
            return "gagal";
        }
        Driver driver = driver(order.iddriver);
        if (p.containsKey("posisi") && driver != null) {
            String[] ll = p.get("posisi").split(",");
            driver.lat = Double.parseDouble(ll[0]);
            driver.lng = Double.parseDouble(ll[1]);
        }
        if (p.containsKey("tahap")) {
            order.stage = Integer.parseInt(p.get("tahap"));
        }
        if (p.containsKey("pesan")) {
            for (Message m : order.chats) {
                m.read = true;
            }
            order.chats.add(new Message(2, p.get("pesan")));
        }
        if (p.containsKey("status")) {
            order.status = p.get("status");
            if (driver != null) {
                driver.busy = false;
            }
            if (order.status.equals("sukses") && order.fields[5].equals("Kipay")) {
                User user = users.get(order.nama);
                user.saldo -= Long.parseLong(order.fields[6].replace("Rp. ", ""));
            }
        }
        return "ok";
    }

    private static Driver driver(String id) {
        for (Driver d : drivers) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    private static byte[] jpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
