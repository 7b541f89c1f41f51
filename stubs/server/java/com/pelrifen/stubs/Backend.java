/*
 * Stand-in for the app's backend API (https://lecture.example/api/v1/...) and its database:
 * in-memory state seeded from data/seed.json, for tests and the launch example. StubServer routes
 * requests here; this class also keeps the sign-in tokens, the upload credentials and the
 * published uploads, and renders the whole state for /_stub/state.
 */
package com.pelrifen.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Backend {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final int PAGE_SIZE = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An HTTP error answered as {"status":"error","message":...}. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** A reply: status code and JSON body. */
    record Reply(int status, Object body) {}

    // ---------------------------------------------------------------- seed model (Gson = field names)
    static final class Seed {
        String domain, mediaBucket, uploadBucket;
        Institution institution;
        List<User> users = new ArrayList<>();
        List<Term> terms = new ArrayList<>();
        List<Course> courses = new ArrayList<>();
        List<Section> sections = new ArrayList<>();
        List<Lesson> lessons = new ArrayList<>();
        List<Note> notes = new ArrayList<>();
        List<Question> questions = new ArrayList<>();
        List<Response> responses = new ArrayList<>();
        List<VideoConfusion> videoConfusion = new ArrayList<>();
        List<SlideConfusion> slideConfusion = new ArrayList<>();
    }
    static final class Institution { String id, name, logo; Map<String, String> timeZone; }
    static final class User {
        String id, email, firstName, lastName, token;
        String pubnubSubscribeKey, pubnubPublishKey, pubnubAuthKey, pubnubCipherKey;
        List<String> roles = new ArrayList<>();
    }
    static final class Term { String id, name, startDate, endDate; }
    static final class Course { String id, name, identifier; }
    static final class Section {
        String id, courseId, termId, number;
        List<String> instructors = new ArrayList<>(), students = new ArrayList<>();
        Map<String, Boolean> toggles = new LinkedHashMap<>();
    }
    static final class Lesson { String id, sectionId, name, displayName, start, end, createdAt, cover; Video video; Deck slideDeck; }
    static final class Video {
        String mediaId, name, duration, captions, primaryPoster, secondaryPoster;
        boolean available = true;
        List<FileRef> primary = new ArrayList<>(), secondary = new ArrayList<>(), audio = new ArrayList<>();
    }
    static final class FileRef { String file; int width, height; }
    static final class Deck { String mediaId, name; boolean available = true; List<SlideSeed> slides = new ArrayList<>(); }
    static final class SlideSeed { String id, title, activityId, thumbnail; boolean hidden; List<FileRef> images = new ArrayList<>(); }
    static final class Note { String id, userId, lessonId, text, slideId, createdAt; boolean bookmark; Integer timestamp; }
    static final class Question {
        String id, sectionId, lessonId, authorId, body, createdAt, updatedAt;
        boolean anonymous;
        Set<String> likedBy = new LinkedHashSet<>();
    }
    static final class Response {
        String id, questionId, authorId, body, createdAt, updatedAt;
        boolean anonymous, endorsed;
        Set<String> likedBy = new LinkedHashSet<>();
    }
    static final class VideoConfusion { String userId, lessonId; int scene; }
    static final class SlideConfusion { String userId, lessonId, slideId; }
    static final class Credentials { String userId, accessKeyId, secretAccessKey, sessionToken, issuedAt; }

    // ---------------------------------------------------------------- state
    final Seed seed;
    private final Path mediaDir;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Section> sections = new LinkedHashMap<>();
    private final Map<String, Lesson> lessons = new LinkedHashMap<>();
    private final Map<String, Term> terms = new HashMap<>();
    private final Map<String, Course> courses = new HashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();          // token -> userId
    private final Map<String, Credentials> credentials = new LinkedHashMap<>(); // accessKeyId -> issued
    private final Map<String, Map<String, Boolean>> visibility = new LinkedHashMap<>(); // lesson -> slide -> visible
    private final List<Map<String, Object>> views = new ArrayList<>();
    private final List<Map<String, Object>> uploads = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private StubServer server;

    Backend(Path dataDir) throws IOException {
        seed = GSON.fromJson(Files.readString(dataDir.resolve("seed.json")), Seed.class);
        mediaDir = dataDir.resolve(seed.mediaBucket);
        seed.users.forEach(u -> { users.put(u.id, u); if (u.token != null) tokens.put(u.token, u.id); });
        seed.terms.forEach(t -> terms.put(t.id, t));
        seed.courses.forEach(c -> courses.put(c.id, c));
        seed.sections.forEach(s -> sections.put(s.id, s));
        for (Lesson l : seed.lessons) {
            lessons.put(l.id, l);
            if (l.slideDeck != null) {
                Map<String, Boolean> v = new LinkedHashMap<>();
                l.slideDeck.slides.forEach(s -> v.put(s.id, !s.hidden));
                visibility.put(l.id, v);
            }
        }
        for (Question q : seed.questions) if (q.updatedAt == null) q.updatedAt = q.createdAt;
        for (Response r : seed.responses) if (r.updatedAt == null) r.updatedAt = r.createdAt;
        for (Note n : seed.notes) if (n.createdAt == null) n.createdAt = lessons.get(n.lessonId).createdAt;
        defineRoutes();
    }

    void attach(StubServer s) { server = s; }

    // ---------------------------------------------------------------- helpers
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static Map<String, Object> envelope(String message, Object... data) {
        return obj("status", "ok", "message", message, "data", List.of(data));
    }
    static Map<String, Object> envelopeList(List<?> data) { return obj("status", "ok", "message", "", "data", data); }
    static Map<String, Object> error(String message) { return obj("status", "error", "message", message, "data", List.of()); }
    static String now() { return ISO.format(Instant.now()); }
    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
    private static String newId(String prefix) { return prefix + "-" + randomHex(6); }

    String s3Url(String path) { return path == null ? null : "https://" + seed.mediaBucket + ".s3.amazonaws.com/" + path; }
    private long fileSize(String path) {
        try { return Files.size(mediaDir.resolve(path)); } catch (IOException e) { return 0; }
    }
    private static <T> T need(T value, String what) {
        if (value == null) throw new Fail(404, what + " not found");
        return value;
    }
    private boolean isInstructor(User u, Section s) { return s != null && s.instructors.contains(u.id); }
    private String role(User u, Section s) {
        return s.instructors.contains(u.id) ? "Instructor" : s.students.contains(u.id) ? "Student" : null;
    }

    // ---------------------------------------------------------------- tokens and credentials (sign-in, S3)
    synchronized String issueToken(String userId) {
        String t = "tok-" + randomHex(16);
        tokens.put(t, userId);
        return t;
    }
    synchronized User userForToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }
    synchronized User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }
    synchronized User defaultStudent() {
        return users.values().stream().filter(u -> u.roles.equals(List.of("Student"))).findFirst()
                .orElse(users.values().iterator().next());
    }
    Map<String, Object> authToken(String token, User u) {
        return obj("token", token, "userId", u.id, "institutionId", seed.institution.id, "domain", seed.domain);
    }
    synchronized Credentials credentials(String accessKeyId) { return credentials.get(accessKeyId); }

    // ---------------------------------------------------------------- JSON shapes
    private Map<String, Object> userJson(User u) {
        return obj("id", u.id, "email", u.email, "firstName", u.firstName, "lastName", u.lastName, "roles", u.roles,
                "profileImageUrl", s3Url(seed.institution.logo), "eulaVersion", 1, "institutionId", seed.institution.id,
                "institutionName", seed.institution.name, "timeZone", seed.institution.timeZone, "status", "Active",
                "invitationCount", 0, "createdAt", "2025-01-01T00:00:00.000Z", "updatedAt", "2025-01-01T00:00:00.000Z",
                "pubnubSubscribeKey", u.pubnubSubscribeKey, "pubnubAuthKey", u.pubnubAuthKey,
                "pubnubPublishKey", u.pubnubPublishKey, "pubnubCipherKey", u.pubnubCipherKey);
    }

    private Map<String, Object> sectionInfo(Section s) {
        Term t = terms.get(s.termId);
        Course c = courses.get(s.courseId);
        String inst = seed.institution.id;
        return obj("section", obj("id", s.id, "courseId", s.courseId, "termId", s.termId, "sectionNumber", s.number,
                        "institutionId", inst, "instructorId", s.instructors.isEmpty() ? null : s.instructors.get(0)),
                "term", obj("id", t.id, "institutionId", inst, "name", t.name,
                        "session", obj("startDate", t.startDate, "endDate", t.endDate)),
                "course", obj("id", c.id, "institutionId", inst, "courseName", c.name, "courseIdentifier", c.identifier));
    }

    private Map<String, Object> timing(Lesson l) { return l.start == null ? null : obj("start", l.start, "end", l.end); }

    private Map<String, Object> lessonJson(Lesson l) {
        return obj("id", l.id, "sectionId", l.sectionId, "name", l.name, "displayName", l.displayName,
                "publishableVideoId", l.video == null ? null : l.video.mediaId,
                "publishableSlideDeckId", l.slideDeck == null ? null : l.slideDeck.mediaId,
                "shouldStreamLive", false, "timing", timing(l), "timeZone", seed.institution.timeZone,
                "createdAt", l.createdAt, "updatedAt", l.createdAt);
    }

    private Map<String, Object> published(Lesson l, String mediaId, boolean available) {
        Section s = sections.get(l.sectionId);
        return obj("courseId", s.courseId, "sectionId", s.id, "termId", s.termId, "publishableMediaId", mediaId,
                "lessonId", l.id, "lessonName", l.name, "timing", l.start, "lessonTiming", timing(l),
                "timeZone", seed.institution.timeZone, "createdAt", l.createdAt,
                "courseName", courses.get(s.courseId).name, "termName", terms.get(s.termId).name,
                "isDeleted", false, "isAvailable", available, "availabilityString", available ? "Available" : "Unavailable");
    }

    private List<Object> mediaFiles(List<FileRef> files) {
        List<Object> out = new ArrayList<>();
        for (FileRef f : files) out.add(obj("height", f.height, "width", f.width, "size", fileSize(f.file), "s3Url", s3Url(f.file)));
        return out;
    }

    private Map<String, Object> owner(Section s) {
        User u = s.instructors.isEmpty() ? null : users.get(s.instructors.get(0));
        return u == null ? obj() : obj("userId", u.id, "userFirstName", u.firstName, "userLastName", u.lastName);
    }

    private Map<String, Object> videoJson(Lesson l) {
        Video v = l.video;
        Map<String, Object> current = obj("mediaId", v.mediaId, "primaryFiles", mediaFiles(v.primary),
                "secondaryFiles", mediaFiles(v.secondary), "audioFiles", mediaFiles(v.audio),
                "primaryPosterImageUri", s3Url(v.primaryPoster), "secondaryPosterImageUri", s3Url(v.secondaryPoster),
                "duration", v.duration,
                "captions", v.captions == null ? null : obj("type", "WebVTT", "captionsUri", s3Url(v.captions)));
        Map<String, Object> media = obj("id", v.mediaId, "mediaType", "Video",
                "media", obj("type", "Video", "current", current), "name", v.name, "status", "Processed");
        media.putAll(owner(sections.get(l.sectionId)));
        media.putAll(obj("institutionId", seed.institution.id, "timeZone", seed.institution.timeZone,
                "createdAt", l.createdAt, "updatedAt", l.createdAt));
        return obj("published", published(l, v.mediaId, v.available), "media", media);
    }

    private String slideThumb(SlideSeed s) {
        return s.thumbnail != null ? s3Url(s.thumbnail) : s.images.isEmpty() ? null : s3Url(s.images.get(0).file);
    }

    private Map<String, Object> deckJson(Lesson l) {
        Deck d = l.slideDeck;
        Map<String, Object> media = obj("id", d.mediaId, "mediaId", d.mediaId, "mediaType", "SlideDeck",
                "media", obj("thumbnailUrl", d.slides.isEmpty() ? null : slideThumb(d.slides.get(0)), "type", "SlideDeck"),
                "name", d.name, "status", "Processed");
        media.putAll(owner(sections.get(l.sectionId)));
        media.putAll(obj("institutionId", seed.institution.id, "timeZone", seed.institution.timeZone, "updatedAt", l.createdAt));
        return obj("published", published(l, d.mediaId, d.available), "media", media);
    }

    private Map<String, Object> lessonInfo(Lesson l, User viewer) {
        Section s = sections.get(l.sectionId);
        Instant start = l.start == null ? null : Instant.parse(l.start);
        Instant now = Instant.now();
        long questionCount = seed.questions.stream().filter(q -> l.id.equals(q.lessonId)).count();
        return obj("isLive", false, "isFuture", start != null && start.isAfter(now), "isPast", start != null && start.isBefore(now),
                "audioDownloadsOnly", false, "contentDownloads", s.toggles.getOrDefault("contentDownloads", false),
                "isScheduled", start != null, "noLessonDate", start == null,
                "hideUncaptionedVideo", s.toggles.getOrDefault("hideUncaptionedVideo", false),
                "lesson", lessonJson(l),
                "video", l.video == null ? null : videoJson(l),
                "slideDeck", l.slideDeck == null ? null : deckJson(l),
                "hasVideo", l.video != null, "coverImage", l.cover == null ? "" : s3Url(l.cover),
                "hasSlideDeck", l.slideDeck != null, "hasContent", l.video != null || l.slideDeck != null,
                "hasAvailableVideo", l.video != null && l.video.available, "hasAvailableSlideDeck", l.slideDeck != null && l.slideDeck.available,
                "questionCount", questionCount,
                "userSection", obj("id", s.id + ":" + viewer.id, "userId", viewer.id, "sectionId", s.id,
                        "sectionNumber", s.number, "institutionId", seed.institution.id, "termId", s.termId,
                        "courseId", s.courseId, "role", role(viewer, s), "sectionType", "Standard",
                        "createdAt", l.createdAt, "updatedAt", l.createdAt),
                // An unscheduled lesson still gets a start time: the app sets isUnscheduled only after parsing it.
                "startTimeUTC", l.start != null ? l.start : l.createdAt, "endTimeUTC", l.end);
    }

    private Map<String, Object> alpSize(SlideSeed s, FileRef f) {
        return obj("id", s.id + "-" + f.width, "imageId", s.id + "-image", "institutionId", seed.institution.id,
                "mimetype", "image/png", "name", f.file.substring(f.file.lastIndexOf('/') + 1), "url", s3Url(f.file),
                "size", fileSize(f.file), "height", f.height, "width", f.width);
    }

    private Map<String, Object> slideJson(Lesson l, SlideSeed s) {
        Map<String, Object> image = null;
        if (!s.images.isEmpty()) {
            List<Object> sizes = new ArrayList<>();
            FileRef largest = s.images.get(0);
            for (FileRef f : s.images) {
                sizes.add(alpSize(s, f));
                if (f.width > largest.width) largest = f;
            }
            image = obj("image", obj("id", s.id + "-image", "institutionId", seed.institution.id, "name", s.title,
                    "originalFileId", s.id + "-original"), "sizes", sizes, "original", alpSize(s, largest));
        }
        return obj("slide", obj("id", s.id, "institutionId", seed.institution.id, "slideDeckId", l.slideDeck.mediaId,
                "createdAt", l.createdAt, "updatedAt", l.createdAt, "activityId", s.activityId, "title", s.title,
                "publishableMediaId", l.slideDeck.mediaId, "thumbnailUrl", slideThumb(s), "editable", false,
                "media", s.activityId != null ? "Activity" : "Image"), "image", image);
    }

    private Map<String, Object> noteJson(Note n) {
        Lesson l = lessons.get(n.lessonId);
        String videoRef = n.timestamp == null ? null : "videoref-" + n.id;
        Map<String, Object> slideRef = null, vRef = null;
        if (n.slideId != null) {
            List<SlideSeed> slides = l.slideDeck.slides;
            int idx = 0;
            while (idx < slides.size() && !slides.get(idx).id.equals(n.slideId)) idx++;
            slideRef = obj("id", n.slideId, "lessonId", l.id,
                    "content", obj("thumbnailUrl", idx < slides.size() ? slideThumb(slides.get(idx)) : null, "slideNum", idx));
        }
        if (videoRef != null) {
            Integer durationMs = null;
            try { durationMs = (int) (Double.parseDouble(l.video.duration) * 1000); } catch (RuntimeException ignored) { }
            String thumb = l.video.primaryPoster != null ? s3Url(l.video.primaryPoster) : s3Url(l.cover);
            vRef = obj("id", videoRef, "lessonId", l.id,
                    "content", obj("thumbnailUrl", thumb, "timestamp", n.timestamp, "duration", durationMs));
        }
        return obj("note", obj("id", n.id, "lessonId", l.id, "sectionId", l.sectionId, "text", n.text,
                        "slideContentRefId", n.slideId, "videoContentRefId", videoRef, "bookmark", n.bookmark),
                "slideContentRef", slideRef, "videoContentRef", vRef);
    }

    private Map<String, Object> receipt(User viewer, String id, String type, String sectionId, String created,
                                        String updated, boolean liked) {
        return obj("userId", viewer.id, "bookmarked", false, "associationId", id, "associationType", type,
                "sectionId", sectionId, "createdAt", created, "updatedAt", updated, "liked", liked, "position", 0, "read", true);
    }

    /** Anonymous posts carry the author's name only for the author and the section's instructors. */
    private boolean showsName(User viewer, boolean anonymous, String authorId, Section s) {
        return !anonymous || viewer.id.equals(authorId) || isInstructor(viewer, s);
    }

    private Map<String, Object> questionJson(Question q, User viewer) {
        Section s = sections.get(q.sectionId);
        User a = users.get(q.authorId);
        boolean named = a != null && showsName(viewer, q.anonymous, q.authorId, s);
        long responses = seed.responses.stream().filter(r -> r.questionId.equals(q.id)).count();
        Lesson l = q.lessonId == null ? null : lessons.get(q.lessonId);
        return obj("question", obj("id", q.id, "sectionId", q.sectionId, "body", q.body, "authorId", q.authorId,
                        "authorFirstName", named ? a.firstName : null, "authorLastName", named ? a.lastName : null,
                        "likeCount", q.likedBy.size(), "hidden", false, "anonymous", q.anonymous, "lessonId", q.lessonId,
                        "responseCount", responses, "createdAt", q.createdAt, "updatedAt", q.updatedAt),
                "lesson", l == null ? null : lessonJson(l),
                "userReceipt", receipt(viewer, q.id, "Question", q.sectionId, q.createdAt, q.updatedAt, q.likedBy.contains(viewer.id)),
                "timeZone", seed.institution.timeZone);
    }

    private Map<String, Object> responseJson(Response r, User viewer) {
        Question q = question(r.questionId);
        Section s = sections.get(q.sectionId);
        User a = users.get(r.authorId);
        boolean named = a != null && showsName(viewer, r.anonymous, r.authorId, s);
        return obj("response", obj("id", r.id, "body", r.body, "authorId", r.authorId,
                        "authorFirstName", named ? a.firstName : null, "authorLastName", named ? a.lastName : null,
                        "likeCount", r.likedBy.size(), "hidden", false, "anonymous", r.anonymous, "isEndorsed", r.endorsed,
                        "questionId", r.questionId, "createdAt", r.createdAt, "updatedAt", r.updatedAt),
                "userReceipt", receipt(viewer, r.id, "Response", q.sectionId, r.createdAt, r.updatedAt, r.likedBy.contains(viewer.id)),
                "timeZone", seed.institution.timeZone);
    }

    // ---------------------------------------------------------------- lookups
    private Section section(String id) { return need(sections.get(id), "Section " + id); }
    private Lesson lesson(String id) { return need(lessons.get(id), "Lesson " + id); }
    private Question question(String id) {
        return need(seed.questions.stream().filter(q -> q.id.equals(id)).findFirst().orElse(null), "Question " + id);
    }
    private Response response(String id) {
        return need(seed.responses.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null), "Response " + id);
    }
    private Lesson lessonForDeck(String deckId) {
        return need(lessons.values().stream().filter(l -> l.slideDeck != null && l.slideDeck.mediaId.equals(deckId))
                .findFirst().orElse(null), "Slide deck " + deckId);
    }
    private SlideSeed slide(Lesson l, String slideId) {
        if (l.slideDeck == null) throw new Fail(404, "Lesson " + l.id + " has no slide deck");
        return need(l.slideDeck.slides.stream().filter(s -> s.id.equals(slideId)).findFirst().orElse(null), "Slide " + slideId);
    }
    private Note note(User u, String id) {
        return need(seed.notes.stream().filter(n -> n.id.equals(id) && n.userId.equals(u.id)).findFirst().orElse(null), "Note " + id);
    }
    private void checkInstitution(String id) {
        if (!seed.institution.id.equals(id)) throw new Fail(404, "Institution " + id + " not found");
    }
    private static int integer(String value, String what) {
        try { return Integer.parseInt(value); } catch (NumberFormatException e) { throw new Fail(400, "Bad " + what + ": " + value); }
    }

    // ---------------------------------------------------------------- routing
    /** One API call: the signed-in user, path groups, query and body. */
    static final class Call {
        final User user; final String[] p; final Map<String, String> query; final String body;
        Call(User user, String[] p, Map<String, String> query, String body) { this.user = user; this.p = p; this.query = query; this.body = body; }
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body == null ? "" : body);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) { }
            throw new Fail(400, "Expected a JSON object body");
        }
        String str(JsonObject o, String name) {
            return StubServer.str(o, name);
        }
        /** The required, non-blank "body" of a question or response. */
        String requiredBody(JsonObject o) {
            String body = str(o, "body");
            if (body == null || body.isBlank()) throw new Fail(400, "body is required");
            return body;
        }
        /** The "anonymous" flag, null when the request leaves it out. */
        Boolean anonymous(JsonObject o) {
            JsonElement e = o.get("anonymous");
            return e == null || e.isJsonNull() ? null : e.getAsBoolean();
        }
    }
    private interface Handler { Object run(Call c); }
    private record Route(String method, Pattern pattern, Handler handler) {}

    private void on(String method, String template, Handler h) {
        routes.add(new Route(method, Pattern.compile("/api/v1" + template.replaceAll("\\{\\w+}", "([^/]+)")), h));
    }

    /** Answers one request to https://lecture.example/api/v1/...; path is decoded, query decoded. */
    synchronized Reply api(String method, String path, Map<String, String> query, String authorization, String body) {
        try {
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!r.method.equals(method)) continue;
                String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : query.get("access_token");
                User u = userForToken(token);
                if (u == null) return new Reply(401, error("Unauthorized"));
                String[] groups = new String[m.groupCount()];
                for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
                Object out = r.handler.run(new Call(u, groups, query, body));
                return out instanceof Reply rep ? rep : new Reply(200, out);
            }
            return pathKnown ? new Reply(405, error("Method " + method + " not allowed")) : new Reply(404, error("No such endpoint: " + path));
        } catch (Fail f) {
            return new Reply(f.status, error(f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new Reply(500, error("Internal error: " + e));
        }
    }

    private void defineRoutes() {
        // Fixed path words come before the {institutionId}/... patterns they would otherwise match.
        on("GET", "/toggles/section/{sectionId}", c -> toggles(section(c.p[0])));
        on("GET", "/section/{sectionId}/lesson/withMedia", c -> {
            Section s = section(c.p[0]);
            List<Object> out = new ArrayList<>();
            for (Lesson l : lessons.values()) if (l.sectionId.equals(s.id)) out.add(lessonInfo(l, c.user));
            return envelope("", obj("lessons", out));
        });
        on("GET", "/slide_deck/{deckId}/slides", c -> {
            Lesson l = lessonForDeck(c.p[0]);
            List<Object> slides = new ArrayList<>();
            for (SlideSeed s : l.slideDeck.slides) slides.add(slideJson(l, s));
            return envelope("", obj("slides", slides, "slideDeck", deckJson(l)));
        });
        on("GET", "/slide_deck/{deckId}/slides/{lessonId}/visibility", c -> {
            Lesson l = lesson(c.p[1]);
            if (l.slideDeck == null || !l.slideDeck.mediaId.equals(c.p[0])) throw new Fail(404, "Slide deck " + c.p[0] + " not in lesson " + l.id);
            List<Object> out = new ArrayList<>();
            visibility.get(l.id).forEach((id, v) -> out.add(obj("slideId", id, "isVisible", v)));
            return envelope("", obj("slides", out));
        });
        on("GET", "/lesson/{lessonId}/slide/{slideId}", c -> { // an activity slide's page
            Lesson l = lesson(c.p[0]);
            String title = slide(l, c.p[1]).title;
            return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + l.name + "</p></body></html>";
        });
        on("GET", "/lesson/{lessonId}/slide/{slideId}/(show|hide)", c -> {
            Lesson l = lesson(c.p[0]);
            SlideSeed s = slide(l, c.p[1]);
            if (!isInstructor(c.user, sections.get(l.sectionId))) throw new Fail(403, "Only instructors change slide visibility");
            visibility.get(l.id).put(s.id, c.p[2].equals("show"));
            return envelope(c.p[2].equals("show") ? "Slide shown" : "Slide hidden");
        });
        on("GET", "/classroom/{lessonId}/slide/{slideId}/confusion/count", c -> {
            Lesson l = lesson(c.p[0]);
            SlideSeed s = slide(l, c.p[1]);
            return envelope("", (int) seed.slideConfusion.stream().filter(x -> x.lessonId.equals(l.id) && x.slideId.equals(s.id)).count());
        });
        on("GET", "/classroom/{lessonId}/slide/{slideId}/confusion", c -> {
            Lesson l = lesson(c.p[0]);
            SlideSeed s = slide(l, c.p[1]);
            return envelope("", seed.slideConfusion.stream().anyMatch(x -> x.lessonId.equals(l.id) && x.slideId.equals(s.id) && x.userId.equals(c.user.id)));
        });
        Handler clearSlideConfusion = c -> {
            Lesson l = lesson(c.p[0]);
            SlideSeed s = slide(l, c.p[1]);
            seed.slideConfusion.removeIf(x -> x.lessonId.equals(l.id) && x.slideId.equals(s.id) && x.userId.equals(c.user.id));
            return envelope("ok");
        };
        on("POST", "/classroom/{lessonId}/slide/{slideId}/confusion", c -> {
            clearSlideConfusion.run(c);
            SlideConfusion x = new SlideConfusion();
            x.userId = c.user.id; x.lessonId = c.p[0]; x.slideId = c.p[1];
            seed.slideConfusion.add(x);
            return envelope("ok");
        });
        on("DELETE", "/classroom/{lessonId}/slide/{slideId}/confusion", clearSlideConfusion);
        on("GET", "/classroom/{lessonId}/confusion/count", c -> {
            Lesson l = lesson(c.p[0]);
            Map<String, Long> counts = new TreeMap<>(Comparator.comparingInt(Integer::parseInt));
            for (VideoConfusion x : seed.videoConfusion) if (x.lessonId.equals(l.id)) counts.merge(String.valueOf(x.scene), 1L, Long::sum);
            return envelope("", counts);
        });
        on("GET", "/classroom/{lessonId}/confusion", c -> {
            Lesson l = lesson(c.p[0]);
            Map<String, Long> mine = new TreeMap<>(Comparator.comparingInt(Integer::parseInt));
            for (VideoConfusion x : seed.videoConfusion) if (x.lessonId.equals(l.id) && x.userId.equals(c.user.id)) mine.put(String.valueOf(x.scene), 1L);
            return envelope("", mine);
        });
        on("GET", "/classroom/{lessonId}/scene/{seconds}/confusion", c -> {
            Lesson l = lesson(c.p[0]);
            int scene = integer(c.p[1], "seconds") / 30;
            return envelope("", seed.videoConfusion.stream().anyMatch(x -> x.lessonId.equals(l.id) && x.scene == scene && x.userId.equals(c.user.id)));
        });
        Handler clearVideoConfusion = c -> {
            Lesson l = lesson(c.p[0]);
            int scene = integer(c.p[1], "seconds") / 30;
            seed.videoConfusion.removeIf(x -> x.lessonId.equals(l.id) && x.scene == scene && x.userId.equals(c.user.id));
            return envelope("ok");
        };
        on("POST", "/classroom/{lessonId}/scene/{seconds}/confusion", c -> {
            clearVideoConfusion.run(c);
            VideoConfusion x = new VideoConfusion();
            x.userId = c.user.id; x.lessonId = c.p[0]; x.scene = integer(c.p[1], "seconds") / 30;
            seed.videoConfusion.add(x);
            return envelope("ok");
        });
        on("DELETE", "/classroom/{lessonId}/scene/{seconds}/confusion", clearVideoConfusion);
        on("GET", "/lessons/{lessonId}/notebook", c -> notebook(c, false));
        on("POST", "/lessons/{lessonId}/note", this::createNote);
        on("PUT", "/note/{noteId}", c -> {
            Note n = note(c.user, c.p[0]);
            JsonObject b = c.json();
            if (b.has("text") && !b.get("text").isJsonNull()) n.text = b.get("text").getAsString();
            if (b.has("bookmark") && !b.get("bookmark").isJsonNull()) n.bookmark = b.get("bookmark").getAsBoolean();
            return envelope("Note updated", noteJson(n));
        });
        on("GET", "/lessons/{lessonId}/bookmarks", c -> notebook(c, true));
        on("POST", "/lessons/{lessonId}/video/{timeMs}/bookmark", c -> {
            Lesson l = lesson(c.p[0]);
            if (l.video == null) throw new Fail(404, "Lesson " + l.id + " has no video");
            return envelope("Bookmark created", addNote(c.user, l, "", true, integer(c.p[1], "time"), null).id);
        });
        on("POST", "/lessons/{lessonId}/slides/{slideId}/bookmark", c -> {
            Lesson l = lesson(c.p[0]);
            return envelope("Bookmark created", addNote(c.user, l, "", true, null, slide(l, c.p[1]).id).id);
        });
        on("DELETE", "/bookmarks/{bookmarkId}", c -> {
            Note n = note(c.user, c.p[0]);
            seed.notes.remove(n);
            return envelope("Deleted", n.id);
        });
        on("POST", "/questions/{sectionId}/search", this::search);
        on("GET", "/questions/{questionId}", c -> envelope("", questionJson(question(c.p[0]), c.user)));
        on("PUT", "/questions/{questionId}", c -> {
            Question q = question(c.p[0]);
            if (!q.authorId.equals(c.user.id)) throw new Fail(403, "Only the author edits a question");
            JsonObject b = c.json();
            String body = c.requiredBody(b);
            q.body = body;
            q.anonymous = Objects.requireNonNullElse(c.anonymous(b), q.anonymous);
            q.updatedAt = now();
            return envelope("Question updated", questionJson(q, c.user));
        });
        on("DELETE", "/questions/{questionId}", c -> {
            Question q = question(c.p[0]);
            if (!q.authorId.equals(c.user.id) && !isInstructor(c.user, sections.get(q.sectionId))) throw new Fail(403, "Not allowed to delete");
            seed.questions.remove(q);
            seed.responses.removeIf(r -> r.questionId.equals(q.id));
            return envelope("Question deleted", q.id);
        });
        on("POST", "/questions", c -> {
            JsonObject b = c.json();
            if (c.str(b, "sectionId") == null) throw new Fail(400, "sectionId is required");
            Section s = section(c.str(b, "sectionId"));
            String lessonId = c.str(b, "lessonId");
            if (lessonId != null && !lesson(lessonId).sectionId.equals(s.id)) throw new Fail(400, "Lesson " + lessonId + " is not in section " + s.id);
            String body = c.requiredBody(b);
            Question q = new Question();
            q.id = newId("question"); q.sectionId = s.id; q.lessonId = lessonId; q.authorId = c.user.id; q.body = body;
            q.anonymous = Boolean.TRUE.equals(c.anonymous(b));
            q.createdAt = q.updatedAt = now();
            seed.questions.add(q);
            return envelope("Question created", questionJson(q, c.user));
        });
        on("POST", "/questions/{questionId}/(like|dislike)", c -> {
            Question q = question(c.p[0]);
            if (c.p[1].equals("like")) q.likedBy.add(c.user.id); else q.likedBy.remove(c.user.id);
            return envelope(c.p[1].equals("like") ? "Liked" : "Unliked", questionJson(q, c.user));
        });
        on("GET", "/questions/{questionId}/responses", c -> {
            Question q = question(c.p[0]);
            List<Object> out = new ArrayList<>();
            seed.responses.stream().filter(r -> r.questionId.equals(q.id)).sorted(Comparator.comparing(r -> r.createdAt))
                    .forEach(r -> out.add(responseJson(r, c.user)));
            return envelopeList(out);
        });
        on("POST", "/questions/{questionId}/responses", c -> {
            Question q = question(c.p[0]);
            JsonObject b = c.json();
            String body = c.requiredBody(b);
            Response r = new Response();
            r.id = newId("response"); r.questionId = q.id; r.authorId = c.user.id; r.body = body;
            r.anonymous = Boolean.TRUE.equals(c.anonymous(b));
            r.createdAt = r.updatedAt = now();
            seed.responses.add(r);
            return envelope("Response created", responseJson(r, c.user));
        });
        on("PUT", "/question_responses/{responseId}", c -> {
            Response r = response(c.p[0]);
            if (!r.authorId.equals(c.user.id)) throw new Fail(403, "Only the author edits a response");
            JsonObject b = c.json();
            String body = c.requiredBody(b);
            r.body = body;
            r.anonymous = Objects.requireNonNullElse(c.anonymous(b), r.anonymous);
            r.updatedAt = now();
            return envelope("Response updated", responseJson(r, c.user));
        });
        on("POST", "/question_responses/{responseId}/(like|dislike)", c -> {
            Response r = response(c.p[0]);
            if (c.p[1].equals("like")) r.likedBy.add(c.user.id); else r.likedBy.remove(c.user.id);
            return envelope(c.p[1].equals("like") ? "Liked" : "Unliked", responseJson(r, c.user));
        });
        on("DELETE", "/question_responses/{responseId}", c -> {
            Response r = response(c.p[0]);
            Question q = question(r.questionId);
            if (!r.authorId.equals(c.user.id) && !isInstructor(c.user, sections.get(q.sectionId))) throw new Fail(403, "Not allowed to delete");
            seed.responses.remove(r);
            return envelope("Response deleted", r.id);
        });
        on("POST", "/media/cloudfront_urls", this::cloudFront);
        on("GET", "/upload_config", c -> {
            Credentials k = new Credentials();
            k.userId = c.user.id;
            k.accessKeyId = "ASIASTUB" + randomHex(6).toUpperCase(Locale.ROOT);
            k.secretAccessKey = randomHex(20);
            k.sessionToken = "stub-session-" + randomHex(16);
            k.issuedAt = now();
            credentials.put(k.accessKeyId, k);
            return envelope("", obj("bucketName", seed.uploadBucket, "accessKeyId", k.accessKeyId,
                    "secretAccessKey", k.secretAccessKey, "sessionToken", k.sessionToken, "awsRegion", "UsEast1"));
        });
        on("GET", "/{institutionId}/user/{userId}", c -> {
            checkInstitution(c.p[0]);
            return envelope("", userJson(need(users.get(c.p[1]), "User " + c.p[1])));
        });
        on("GET", "/{institutionId}/section/{role}", c -> {
            checkInstitution(c.p[0]);
            List<Object> out = new ArrayList<>();
            for (Section s : sections.values()) {
                boolean has = switch (c.p[1]) {
                    case "Instructor" -> s.instructors.contains(c.user.id);
                    case "Student" -> s.students.contains(c.user.id);
                    case "Admin" -> c.user.roles.contains("Admin");
                    default -> throw new Fail(404, "Role " + c.p[1] + " not found");
                };
                if (has) out.add(sectionInfo(s));
            }
            return envelopeList(out);
        });
        on("POST", "/{institutionId}/lesson/{lessonId}/view", c -> {
            checkInstitution(c.p[0]);
            Lesson l = lesson(c.p[1]);
            views.add(obj("userId", c.user.id, "lessonId", l.id, "receivedAt", now(), "view", c.json()));
            return envelope("ok");
        });
        on("POST", "/{institutionId}/media/process_upload", c -> {
            checkInstitution(c.p[0]);
            JsonObject b = c.json();
            JsonObject blob = b.has("fileBlob") && b.get("fileBlob").isJsonObject() ? b.getAsJsonObject("fileBlob") : null;
            if (blob == null || c.str(blob, "container") == null || c.str(blob, "key") == null) throw new Fail(400, "fileBlob.container and fileBlob.key are required");
            String object = c.str(blob, "container") + "/" + c.str(blob, "key");
            StubServer.S3Object stored = server.s3Object(object);
            if (stored == null) throw new Fail(400, "No uploaded object " + object);
            String mediaId = newId("media-upload");
            uploads.add(obj("mediaId", mediaId, "userId", c.user.id, "name", c.str(b, "name"), "object", object,
                    "objectSize", stored.data().length, "receivedAt", now(), "fileBlob", blob));
            return envelope("Upload queued for processing", obj("mediaId", mediaId, "name", c.str(b, "name"), "status", "Processing"));
        });
    }

    private Object toggles(Section s) {
        return new LinkedHashMap<>(s.toggles); // the toggles reply has no envelope
    }

    private Object notebook(Call c, boolean bookmarksOnly) {
        Lesson l = lesson(c.p[0]);
        List<Object> out = new ArrayList<>();
        for (Note n : seed.notes)
            if (n.lessonId.equals(l.id) && n.userId.equals(c.user.id) && (!bookmarksOnly || n.bookmark)) out.add(noteJson(n));
        return envelopeList(out);
    }

    private Note addNote(User u, Lesson l, String text, boolean bookmark, Integer timestamp, String slideId) {
        Note n = new Note();
        n.id = newId(bookmark ? "bookmark" : "note");
        n.userId = u.id; n.lessonId = l.id; n.text = text; n.bookmark = bookmark; n.timestamp = timestamp; n.slideId = slideId;
        n.createdAt = now();
        seed.notes.add(n);
        return n;
    }

    private Object createNote(Call c) {
        Lesson l = lesson(c.p[0]);
        JsonObject b = c.json();
        String text = c.str(b, "text");
        if (text == null) throw new Fail(400, "text is required");
        boolean bookmark = b.has("bookmark") && !b.get("bookmark").isJsonNull() && b.get("bookmark").getAsBoolean();
        if (b.has("videoRef") && b.get("videoRef").isJsonObject()) {
            JsonObject v = b.getAsJsonObject("videoRef");
            if (l.video == null) throw new Fail(404, "Lesson " + l.id + " has no video");
            String videoId = c.str(v, "videoId");
            if (videoId != null && !videoId.equals(l.video.mediaId)) throw new Fail(404, "Video " + videoId + " not in lesson " + l.id);
            String ts = c.str(v, "timestamp");
            return envelope("Note created", noteJson(addNote(c.user, l, text, bookmark, ts == null ? 0 : integer(ts, "timestamp"), null)));
        }
        if (b.has("slideRef") && b.get("slideRef").isJsonObject()) {
            JsonObject s = b.getAsJsonObject("slideRef");
            String deck = c.str(s, "slideDeckId");
            if (c.str(s, "slideId") == null) throw new Fail(400, "slideRef.slideId is required");
            SlideSeed slide = slide(l, c.str(s, "slideId"));
            if (deck != null && !deck.equals(l.slideDeck.mediaId)) throw new Fail(404, "Slide deck " + deck + " not in lesson " + l.id);
            return envelope("Note created", noteJson(addNote(c.user, l, text, bookmark, null, slide.id)));
        }
        throw new Fail(400, "videoRef or slideRef is required");
    }

    private Object search(Call c) {
        Section s = section(c.p[0]);
        String lessonId = c.query.get("lessonId");
        List<String> words = List.of(c.query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+"));
        int page = c.query.containsKey("pageNumber") ? integer(c.query.get("pageNumber"), "pageNumber") : 0;
        if (page < 0) throw new Fail(400, "Bad pageNumber: " + page);
        List<Question> hits = seed.questions.stream()
                .filter(q -> q.sectionId.equals(s.id))
                .filter(q -> lessonId == null || lessonId.isEmpty() || lessonId.equals(q.lessonId))
                .filter(q -> words.stream().allMatch(w -> q.body.toLowerCase(Locale.ROOT).contains(w)))
                .sorted(Comparator.comparing((Question q) -> q.createdAt).reversed())
                .toList();
        List<Object> results = new ArrayList<>();
        for (int i = page * PAGE_SIZE; i < Math.min(hits.size(), (page + 1) * PAGE_SIZE); i++) results.add(questionJson(hits.get(i), c.user));
        return envelope("", obj("total", hits.size(), "num", results.size(), "pageNumber", page, "results", results));
    }

    private Object cloudFront(Call c) {
        JsonArray items;
        try {
            items = JsonParser.parseString(c.body).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Fail(400, "Expected a JSON array of {uri,key}");
        }
        List<Object> out = new ArrayList<>();
        for (JsonElement e : items) {
            if (!e.isJsonObject()) continue;
            String key = c.str(e.getAsJsonObject(), "key");
            String[] signed = key == null ? null : server.signS3Url(key);
            if (signed != null) out.add(obj("uri", signed[0], "key", key, "expiresAt", signed[1]));
        }
        return envelopeList(out);
    }

    // ---------------------------------------------------------------- inspection
    synchronized String stateJson(Map<String, Object> s3Objects) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("notes", seed.notes.stream().filter(n -> !n.bookmark).toList());
        state.put("bookmarks", seed.notes.stream().filter(n -> n.bookmark).toList());
        state.put("videoConfusion", seed.videoConfusion);
        state.put("slideConfusion", seed.slideConfusion);
        state.put("views", views);
        state.put("questions", seed.questions);
        state.put("responses", seed.responses);
        state.put("visibility", visibility);
        state.put("s3Objects", s3Objects);
        state.put("uploads", uploads);
        state.put("uploadCredentials", credentials.values());
        state.put("tokens", tokens);
        return GSON.toJson(state);
    }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
