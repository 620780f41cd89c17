/*
 * Replacement server. Stands in, on one localhost port (18765 by default), for what the app
 * can't reach here:
 * - the app's own backend: SMS codes and login, users, contact matching, groups, meetings,
 *   attendees and the meeting icons (the SMS gateway is a log line; lastCode(phone) reads it);
 * - the picture store behind AWSManager: POST /pictures/<name> stores the body and answers the
 *   URL it is served back at;
 * - FourSquare venue search, Google geocode (forward and reverse) and Google directions, reached
 *   as /outer/<host>/<path>.
 * Every reply is computed from the request and the server's state. Users and places are read at
 * start from stubs/server/seed.txt. Tests start it in-process with start(port) and stop();
 * alone: java -cp target/test-classes torsara.stub.server.StubServer [port]
 */
package torsara.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {
    public static final int DEFAULT_PORT = 18765;
    private static final String SEED = "stubs/server/seed.txt";
    private static final int PAGE_SIZE = 20;
    // Country calling codes are prefix-free: 1 and 7, these two-digit ones, else three digits.
    private static final Pattern COUNTRY_CODE =
            Pattern.compile("(1|7|2[07]|3[0-469]|4[013-9]|5[1-8]|6[0-6]|8[1246]|9[0-58]|\\d{3})(\\d+)");
    private static final int[] ICON_COLORS = {0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x00ACC1,
            0x1E88E5, 0x5E35B1, 0xD81B60, 0x6D4C41, 0x546E7A, 0x7CB342, 0x3949AB};

    private static class User {
        long id;
        int xmppId;
        String name, countryCode, phone, picture, deviceToken, xmppPassword;
        boolean active;
    }

    private static class Group {
        long id, creatorId, createdAt;
        String name, picture;
        Set<Long> userIds = new LinkedHashSet<>();
    }

    private static class Meeting {
        long id, creatorId, time;
        String title, picture, placeName, placeAddress;
        double lat, lng;
        boolean quickExpose;
        Long groupId;
        List<Attendee> attendees = new ArrayList<>();
    }

    private static class Attendee {
        long id, userId;
        int status, transport = 1;
        Long eta;
        double lat, lng;
        boolean visible;
    }

    private static class Place {
        String id, name, address, city, country;
        double lat, lng;
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Meeting> meetings = new LinkedHashMap<>();
    private final Map<Long, Attendee> attendees = new HashMap<>();
    private final List<Place> places = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Random random = new Random();
    // Apart from each other: xmpp ids from 100001, user ids from 1001, group ids from 1.
    private long nextUserId = 1001, nextGroupId = 1, nextMeetingId = 1, nextAttendeeId = 1;
    private int nextXmppId = 100001;
    private HttpServer http;
    private int port;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StubServer().start(port);
        System.out.println("StubServer listening on http://localhost:" + port);
    }

    public StubServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    public StubServer start(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("user")) {
                newUser(f[2], f[3], true).name = f[1];
            } else if (f[0].equals("place")) {
                Place place = new Place();
                place.id = "place" + (places.size() + 1);
                place.name = f[1];
                place.lat = Double.parseDouble(f[2]);
                place.lng = Double.parseDouble(f[3]);
                place.address = f[4];
                place.city = f[5];
                place.country = f[6];
                places.add(place);
            }
        }
        this.port = port;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The last code "sent by SMS" to this phone (E.164), or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(international(phone, null));
    }

    /** The device token the app last sent for this phone's user (E.164), or null. */
    public synchronized String deviceToken(String phone) {
        User user = byPhone(international(phone, null));
        return user == null ? null : user.deviceToken;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = route(ex, body);
        } catch (IllegalArgumentException | ParseException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + port);
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());

        if (path.startsWith("/outer/")) {
            return outer(path.substring("/outer/".length()), p);
        }
        if (path.startsWith("/pictures/")) {
            String name = path.substring("/pictures/".length());
            if (method.equals("POST")) {
                pictures.put(name, body);
                return new Reply(200, "text/plain", (base + "/pictures/" + name).getBytes(StandardCharsets.UTF_8));
            }
            byte[] picture = pictures.get(name);
            return picture == null ? error(404, "No picture") : new Reply(200, contentType(name), picture);
        }
        if (path.startsWith("/meeting_icons")) {
            if (path.equals("/meeting_icons")) {
                List<Object> urls = new ArrayList<>();
                for (int i = 1; i <= ICON_COLORS.length; i++) {
                    urls.add(base + "/meeting_icons/" + i + ".png");
                }
                return json(urls);
            }
            int n = Integer.parseInt(path.replaceAll("\\D", ""));
            return n < 1 || n > ICON_COLORS.length ? error(404, "No icon") : new Reply(200, "image/png", icon(ICON_COLORS[n - 1]));
        }

        p.putAll(form(new String(body, StandardCharsets.UTF_8)));
        User me = null;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Token ")) {
            Long id = tokens.get(auth.substring("Token ".length()).trim());
            me = id == null ? null : users.get(id);
        }
        Matcher idMatcher = Pattern.compile("/(\\d+)").matcher(path);
        long id = idMatcher.find() ? Long.parseLong(idMatcher.group(1)) : 0;
        String shape = method + " " + path.replaceAll("/\\d+(?=/|$)", "/#");

        switch (shape) {
            case "POST /request_access": {
                String phone = international(p.get("phone"), null);
                if (!COUNTRY_CODE.matcher(phone).matches()) {
                    return error(400, "Bad phone");
                }
                String code = String.format(Locale.US, "%03d", random.nextInt(1000));
                codes.put(phone, code);
                System.out.println("SMS to +" + phone + ": your code is " + code);
                return json(obj("phone", "+" + phone));
            }
            case "POST /login": {
                String phone = international(p.get("phone"), null);
                String code = codes.get(phone);
                if (code == null || !code.equals(p.get("phone_code"))) {
                    return error(401, "Bad code");
                }
                User user = userForPhone(phone);
                user.active = true;
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                tokens.put(token, user.id);
                Map<String, Object> reply = user(user, user);
                reply.put("in_app_token", token);
                return json(reply);
            }
            case "GET /users/me":
                return me == null ? error(401, "Not signed in") : json(user(me, me));
            case "POST /users/#": {
                User user = users.get(id);
                if (user == null) {
                    return error(404, "No user");
                }
                if (p.containsKey("name")) {
                    user.name = p.get("name");
                }
                if (p.containsKey("image_path")) {
                    user.picture = p.get("image_path");
                }
                if (p.containsKey("device_token")) {
                    user.deviceToken = p.get("device_token");
                }
                return json(user(user, me));
            }
            case "POST /users/#/contacts": {
                List<Object> found = new ArrayList<>();
                for (String sent : p.getOrDefault("csv_phones", "").split(",")) {
                    User user = byPhone(international(sent, users.get(id)));
                    if (user != null && user.active && user.id != id) {
                        Map<String, Object> jo = user(user, me);
                        jo.put("sent_phone_number", sent);
                        found.add(jo);
                    }
                }
                return json(found);
            }
            case "GET /users/#/groups": {
                List<Object> list = new ArrayList<>();
                for (Group group : groups.values()) {
                    if (group.userIds.contains(id)) {
                        list.add(group(group, me));
                    }
                }
                return json(list);
            }
            case "GET /groups/#":
                return groups.containsKey(id) ? json(group(groups.get(id), me)) : error(404, "No group");
            case "POST /groups":
            case "POST /groups/#": {
                if (me == null) {
                    return error(401, "Not signed in");
                }
                Group group = groups.get(id);
                if (id == 0) {
                    group = new Group();
                    group.id = nextGroupId++;
                    group.creatorId = me.id;
                    group.createdAt = System.currentTimeMillis();
                    groups.put(group.id, group);
                } else if (group == null) {
                    return error(404, "No group");
                }
                if (p.containsKey("name")) {
                    group.name = p.get("name");
                }
                if (p.containsKey("image_path")) {
                    group.picture = p.get("image_path");
                }
                if (id == 0 || p.containsKey("csv_users") || p.containsKey("csv_phones")) {
                    group.userIds.clear();
                    group.userIds.add(group.creatorId);
                    group.userIds.addAll(members(p, me));
                }
                return json(group(group, me));
            }
            case "GET /users/#/meetings": {
                List<Meeting> mine = new ArrayList<>();
                for (Meeting meeting : meetings.values()) {
                    if (attendeeOf(meeting, id) != null) {
                        mine.add(0, meeting);
                    }
                }
                int from = Integer.parseInt(p.getOrDefault("page_num", "0")) * PAGE_SIZE;
                List<Object> page = new ArrayList<>();
                for (int i = from; i < mine.size() && i < from + PAGE_SIZE; i++) {
                    page.add(meeting(mine.get(i), me));
                }
                return json(page);
            }
            case "GET /meetings/#":
                return meetings.containsKey(id) ? json(meeting(meetings.get(id), me)) : error(404, "No meeting");
            case "POST /meetings":
                return me == null ? error(401, "Not signed in") : json(meeting(postMeeting(p, me), me));
            case "POST /attendees/#": {
                Attendee attendee = attendees.get(id);
                if (attendee == null) {
                    return error(404, "No attendee");
                }
                if (p.containsKey("status")) {
                    attendee.status = Integer.parseInt(p.get("status"));
                }
                if (p.containsKey("transport_type")) {
                    attendee.transport = Integer.parseInt(p.get("transport_type"));
                }
                if (p.containsKey("eta")) {
                    attendee.eta = parseDate(p.get("eta"));
                }
                if (p.containsKey("lat")) {
                    attendee.lat = Double.parseDouble(p.get("lat"));
                }
                if (p.containsKey("lng")) {
                    attendee.lng = Double.parseDouble(p.get("lng"));
                }
                if (p.containsKey("is_visible")) {
                    attendee.visible = isTrue(p.get("is_visible"));
                }
                return json(attendee(attendee, me));
            }
            default:
                return error(404, "No such path: " + method + " " + path);
        }
    }

    /** Creates a meeting, or changes the one named by "id"; the creator attends with status 2. */
    private Meeting postMeeting(Map<String, String> p, User me) throws ParseException {
        Meeting meeting = p.containsKey("id") ? meetings.get(Long.parseLong(p.get("id"))) : null;
        if (meeting == null) {
            meeting = new Meeting();
            meeting.id = nextMeetingId++;
            meeting.creatorId = me.id;
            meeting.time = System.currentTimeMillis();
            meetings.put(meeting.id, meeting);
            addAttendee(meeting, me.id).status = 2;
        }
        if (p.containsKey("title")) {
            meeting.title = p.get("title");
        }
        if (p.containsKey("time_scheduled")) {
            meeting.time = parseDate(p.get("time_scheduled"));
        }
        if (p.containsKey("is_quick_expose")) {
            meeting.quickExpose = isTrue(p.get("is_quick_expose"));
        }
        if (p.containsKey("lat") && p.containsKey("lng")) {
            meeting.lat = Double.parseDouble(p.get("lat"));
            meeting.lng = Double.parseDouble(p.get("lng"));
        }
        if (p.containsKey("place_name")) {
            meeting.placeName = p.get("place_name");
        }
        if (p.containsKey("place_address")) {
            meeting.placeAddress = p.get("place_address");
        }
        if (p.containsKey("image_path")) {
            meeting.picture = p.get("image_path");
        }
        Set<Long> invited = members(p, me);
        if (p.containsKey("group_id")) {
            Group group = groups.get(Long.parseLong(p.get("group_id")));
            if (group == null) {
                throw new IllegalArgumentException("No group");
            }
            meeting.groupId = group.id;
            invited.addAll(group.userIds);
        }
        if (p.containsKey("user_id") && users.containsKey(Long.parseLong(p.get("user_id")))) {
            invited.add(Long.parseLong(p.get("user_id")));
        }
        if (p.containsKey("user_phone")) {
            User user = userForPhone(international(p.get("user_phone"), me));
            if (user != null) {
                invited.add(user.id);
            }
        }
        for (long userId : invited) {
            if (attendeeOf(meeting, userId) == null) {
                addAttendee(meeting, userId);
            }
        }
        return meeting;
    }

    private Attendee addAttendee(Meeting meeting, long userId) {
        Attendee attendee = new Attendee();
        attendee.id = nextAttendeeId++;
        attendee.userId = userId;
        meeting.attendees.add(attendee);
        attendees.put(attendee.id, attendee);
        return attendee;
    }

    private static Attendee attendeeOf(Meeting meeting, long userId) {
        for (Attendee attendee : meeting.attendees) {
            if (attendee.userId == userId) {
                return attendee;
            }
        }
        return null;
    }

    /** Users named by csv_users (ids) and csv_phones (found, or made inactive users). */
    private Set<Long> members(Map<String, String> p, User me) {
        Set<Long> ids = new LinkedHashSet<>();
        for (String userId : p.getOrDefault("csv_users", "").split(",")) {
            if (!userId.trim().isEmpty() && users.containsKey(Long.parseLong(userId.trim()))) {
                ids.add(Long.parseLong(userId.trim()));
            }
        }
        for (String phone : p.getOrDefault("csv_phones", "").split(",")) {
            User user = userForPhone(international(phone, me));
            if (user != null) {
                ids.add(user.id);
            }
        }
        return ids;
    }

    private User newUser(String countryCode, String phone, boolean active) {
        User user = new User();
        user.id = nextUserId++;
        user.xmppId = nextXmppId++;
        user.xmppPassword = Long.toHexString(random.nextLong());
        user.countryCode = countryCode;
        user.phone = phone;
        user.active = active;
        users.put(user.id, user);
        return user;
    }

    private User byPhone(String international) {
        for (User user : users.values()) {
            if ((user.countryCode + user.phone).equals(international)) {
                return user;
            }
        }
        return null;
    }

    /** The user with this phone; someone not yet known becomes an inactive user. */
    private User userForPhone(String international) {
        User user = byPhone(international);
        Matcher m = COUNTRY_CODE.matcher(international);
        if (user == null && m.matches()) {
            user = newUser(m.group(1), m.group(2), false);
        }
        return user;
    }

    /**
     * A phone as country code and national digits, e.g. "+972 50-234-5678" and "00972502345678"
     * give "972502345678"; a national "050-234-5678", or national digits "502345678" as the app
     * keeps a user's phone, take the country code of me.
     */
    private static String international(String phone, User me) {
        String raw = phone == null ? "" : phone.trim();
        String digits = raw.replaceAll("\\D", "");
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        if (!raw.startsWith("+") && me != null) {
            return me.countryCode + (raw.startsWith("0") ? digits.substring(1) : digits);
        }
        return digits;
    }

    private Map<String, Object> user(User user, User viewer) {
        Map<String, Object> jo = obj("id", user.id, "name", user.name, "image_path", user.picture,
                "xmpp_user_id", user.xmppId, "xmpp_user_name", "user" + user.xmppId,
                "country_code", user.countryCode, "phone", user.phone, "is_active", user.active);
        if (viewer != null && viewer.id == user.id) {
            jo.put("xmpp_password", user.xmppPassword);
        }
        return jo;
    }

    private Map<String, Object> group(Group group, User viewer) {
        List<Object> members = new ArrayList<>();
        for (long userId : group.userIds) {
            members.add(user(users.get(userId), viewer));
        }
        return obj("id", group.id, "name", group.name, "image_path", group.picture,
                "creator", user(users.get(group.creatorId), viewer), "users", members,
                "created_at", formatDate(group.createdAt));
    }

    private Map<String, Object> attendee(Attendee attendee, User viewer) {
        Map<String, Object> jo = obj("id", attendee.id, "user", user(users.get(attendee.userId), viewer),
                "status", attendee.status, "transport_type", attendee.transport, "lat", attendee.lat,
                "lng", attendee.lng, "is_visible", attendee.visible);
        if (attendee.eta != null) {
            jo.put("eta", formatDate(attendee.eta));
        }
        return jo;
    }

    private Map<String, Object> meeting(Meeting meeting, User viewer) {
        List<Object> list = new ArrayList<>();
        for (Attendee attendee : meeting.attendees) {
            list.add(attendee(attendee, viewer));
        }
        Map<String, Object> jo = obj("id", meeting.id, "title", meeting.title,
                "time_scheduled", formatDate(meeting.time), "creator", user(users.get(meeting.creatorId), viewer),
                "attendees", list, "is_quick_expose", meeting.quickExpose, "image_path", meeting.picture,
                "place_name", meeting.placeName, "place_address", meeting.placeAddress,
                "lat", meeting.lat, "lng", meeting.lng);
        if (meeting.groupId != null && groups.containsKey(meeting.groupId)) {
            jo.put("group", group(groups.get(meeting.groupId), viewer));
        }
        return jo;
    }

    /** FourSquare venue search, Google geocode (by address or latlng) and Google directions. */
    private Reply outer(String url, Map<String, String> p) {
        switch (url) {
            // Venue search here ignores every parameter but query, so location, radius and limit
            // have no effect. The reply holds only response.venues, without the meta block that
            // FourSquare's v2 API also sends. A missing query becomes a single empty word, which
            // every place contains, so all seeded places come back.
            case "api.foursquare.com/v2/venues/search": {
                List<Object> venues = new ArrayList<>();
                for (Place place : search(p.get("query"))) {
                    venues.add(obj("id", place.id, "name", place.name, "location", obj("lat", place.lat,
                            "lng", place.lng, "address", place.address, "city", place.city, "country", place.country)));
                }
                return json(obj("response", obj("venues", venues)));
            }
            case "maps.googleapis.com/maps/api/geocode/json": {
                List<Place> found = new ArrayList<>();
                // Reverse geocoding returns only the one seeded place nearest to latlng, however
                // far away it is, where Google returns several results for the point, from street
                // address up to country. With no seeded places the list is empty and the status is
                // ZERO_RESULTS.
                if (p.containsKey("latlng")) {
                    double[] at = latLng(p.get("latlng"));
                    Place nearest = null;
                    for (Place place : places) {
                        if (nearest == null || distance(at, new double[]{place.lat, place.lng})
                                < distance(at, new double[]{nearest.lat, nearest.lng})) {
                            nearest = place;
                        }
                    }
                    if (nearest != null) {
                        found.add(nearest);
                    }
                } else {
                    // Without latlng, the address is matched word by word against the seeded
                    // places rather than geocoded. A missing address matches every place, while
                    // Google's API needs one of the two.
                    found = search(p.get("address"));
                }
                List<Object> results = new ArrayList<>();
                // Each result carries only place_id, formatted_address and geometry.location,
                // without the address_components and types that Google's results also hold.
                for (Place place : found) {
                    // Google's place ids are apart from FourSquare's venue ids.
                    results.add(obj("place_id", "geo_" + place.id,
                            "formatted_address", place.address + ", " + place.city + ", " + place.country,
                            "geometry", obj("location", obj("lat", place.lat, "lng", place.lng))));
                }
                return json(obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
            }
            case "maps.googleapis.com/maps/api/directions/json":
                return json(route(latLng(p.get("origin")), latLng(p.get("destination")), p.getOrDefault("mode", "driving")));
            default:
                return error(404, "No such outer API: " + url);
        }
    }

    /** Places whose name, address, city or country hold every word of the query. */
    private List<Place> search(String query) {
        List<Place> found = new ArrayList<>();
        for (Place place : places) {
            String text = (place.name + " " + place.address + " " + place.city + " " + place.country).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : (query == null ? "" : query).toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(place);
            }
        }
        return found;
    }

    /** A route north-south first, then east-west; duration from the mode's speed. */
    private static Map<String, Object> route(double[] from, double[] to, String mode) {
        // Directions here are not looked up on any road map. The route is one leg of two straight
        // steps, first due north or south to the destination's latitude and then due east or west,
        // and the status is always OK. The distance is the sum of the two great-circle lengths.
        // The duration is that distance at a fixed speed: 5 km/h for walking, 25 for transit and
        // 40 for any other mode. For example, 3000 m walking takes 3000 / (5 / 3.6) ≈ 2160 s.
        double metersPerSecond = (mode.equals("walking") ? 5 : mode.equals("transit") ? 25 : 40) / 3.6;
        double[][] points = {from, {to[0], from[1]}, to};
        List<Object> steps = new ArrayList<>();
        double meters = 0;
        for (int i = 0; i + 1 < points.length; i++) {
            meters += distance(points[i], points[i + 1]);
            steps.add(obj("polyline", obj("points", encodePolyline(points[i], points[i + 1]))));
        }
        // Each leg carries only distance.value, duration.value and the steps' polylines. It lacks
        // the text fields and start and end locations that Google sends, and the route lacks
        // overview_polyline.
        Map<String, Object> leg = obj("distance", obj("value", Math.round(meters)),
                "duration", obj("value", Math.round(meters / metersPerSecond)), "steps", steps);
        return obj("routes", Arrays.asList(obj("legs", Arrays.asList(leg))), "status", "OK");
    }

    /** Google's encoded polyline: deltas of degrees times 1e5, in 5-bit chunks plus 63. */
    private static String encodePolyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    /** Great-circle distance in meters. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double[] latLng(String text) {
        String[] parts = String.valueOf(text).split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Expected lat,lng: " + text);
        }
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static byte[] icon(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                ? "image/jpeg" : "application/octet-stream";
    }

    private static SimpleDateFormat dateFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatDate(long time) {
        return dateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(time));
    }

    private static long parseDate(String text) throws ParseException {
        return dateFormat(text.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(text).getTime();
    }

    private static boolean isTrue(String text) {
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Reply error(int status, String message) {
        Reply reply = json(obj("error", message));
        return new Reply(status, reply.type, reply.body);
    }

    private static Reply json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return new Reply(200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            String separator = "";
            sb.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                sb.append(separator);
                writeJson(sb, entry.getKey());
                sb.append(':');
                writeJson(sb, entry.getValue());
                separator = ",";
            }
            sb.append('}');
        } else if (value instanceof List) {
            String separator = "";
            sb.append('[');
            for (Object item : (List<?>) value) {
                sb.append(separator);
                writeJson(sb, item);
                separator = ",";
            }
            sb.append(']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(value);
        }
    }
}
