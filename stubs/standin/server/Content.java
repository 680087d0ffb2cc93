// Part of the back-end stand-in (standin.server.StandInServer): the content server (files,
// locations and backups: v2/handshake, v2/contentUpload, v2/contentDownload, v2/location,
// v2/backupInformation), the public profile server, crowd management, contact discovery, the
// metrics / end-user log / CDR uploads and the app-upgrade download, which cannot be had here. An
// uploaded file is then downloadable, the backup uploaded is the one restored, a crowd created is
// told to its members through the signalling-server stand-in.
package standin.server;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.signalling.SignallingServer;

final class Content {
    private static final String TAG = StandInServer.TAG;
    private static final String BACKUP_CONTENT = "backupContent";
    private static final String BACKUP_DATABASE = "backupDatabase";

    /** A file (or location) on the content server. */
    private static final class Stored {
        final String id;
        final String owner;
        final String type;
        final JsonObject info;
        JsonElement metadata;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long length = -1;
        long date;

        Stored(String id, String owner, String type, JsonObject info) {
            this.id = id;
            this.owner = owner;
            this.type = type;
            this.info = info;
        }

        boolean complete() {
            return length >= 0 && bytes.size() == length;
        }
    }

    private final StandInServer mServer;
    private final Map<String, Stored> mContents = new HashMap<String, Stored>();
    /** Each user's last complete backup of each kind. */
    private final Map<String, Map<String, Stored>> mBackups = new HashMap<String, Map<String, Stored>>();
    /** Profile images by ufmi. */
    private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
    /** What was uploaded to the metrics, log and CDR services, oldest first. */
    private final List<String> mUploads = new ArrayList<String>();

    Content(StandInServer server) {
        mServer = server;
    }

    void reset() {
        mContents.clear();
        mBackups.clear();
        mImages.clear();
        mUploads.clear();
    }

    /** The metrics records, end-user log stanzas and CDRs received. */
    List<String> uploads() {
        return Collections.unmodifiableList(mUploads);
    }

    // ---- content server ----

    void content(StandInServer.Request request, List<String> path) throws IOException {
        String route = String.join("/", path);
        switch (route) {
            case "v2/handshake":
                handshake(request);
                return;
            case "v2/contentUpload":
                upload(request);
                return;
            case "v2/location":
                location(request);
                return;
            case "v2/contentDownload":
                download(request);
                return;
            case "v2/backupInformation":
                backupInformation(request);
                return;
            default:
                backupError(request, 404, "00", "No content route " + route);
        }
    }

    private static String decode(JsonObject info, String field) {
        String value = StandInServer.str(info, field);
        return (value == null) ? null : new String(Base64.getMimeDecoder().decode(value),
                StandardCharsets.UTF_8);
    }

    /** A content id (new, or the one named when it is the caller's) and the bytes held of it. */
    private void handshake(StandInServer.Request request) throws IOException {
        JsonObject info = request.contentInfo();
        Stored stored = mContents.get(StandInServer.str(info, "contentId"));
        if (stored == null || !stored.owner.equals(request.user) || stored.complete()) {
            stored = new Stored(UUID.randomUUID().toString(), request.user, decode(info, "ctype"), info);
            mContents.put(stored.id, stored);
        }
        if (request.body.length > 0) {
            stored.metadata = request.json();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("offset", stored.bytes.size());
        StandInServer.send(request.exchange, 200, "application/json",
                StandInServer.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8),
                contentInfo(stored.id));
    }

    /** Bytes from the offset of Content-Range ("bytes a-b/total" or "bytes * /total"). */
    private void upload(StandInServer.Request request) throws IOException {
        JsonObject info = request.contentInfo();
        Stored stored = mContents.get(StandInServer.str(info, "contentId"));
        if (stored == null || !stored.owner.equals(request.user)) {
            backupError(request, 400, "00", "Unknown content id");
            return;
        }
        String range = request.header("Content-Range");
        long offset = 0;
        if (range != null && range.matches("bytes \\d+-\\d+/\\d+")) {
            offset = Long.parseLong(range.substring(6, range.indexOf('-')));
        } else if (range != null && range.startsWith("bytes */")) {
            // everything is on the server already
            offset = stored.bytes.size();
        }
        byte[] part = request.body;
        String type = request.header("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(type, request.body);
            part = parts.containsKey("body") ? parts.get("body") : new byte[0];
        }
        boolean backup = BACKUP_CONTENT.equals(stored.type) || BACKUP_DATABASE.equals(stored.type);
        if (backup && offset + part.length > mServer.data.get("backupMaxSize").getAsLong()) {
            backupError(request, 413, "08", "Invalid backup size");
            return;
        }
        if (offset <= stored.bytes.size()) {
            byte[] kept = stored.bytes.toByteArray();
            stored.bytes.reset();
            stored.bytes.write(kept, 0, (int) offset);
            stored.bytes.write(part);
        }
        if (range != null && range.contains("/")) {
            stored.length = Long.parseLong(range.substring(range.indexOf('/') + 1));
        } else {
            stored.length = stored.bytes.size();
        }
        if (stored.complete()) {
            stored.date = System.currentTimeMillis();
            if (!backup) {
                pageLater(stored);
            }
            if (backup) {
                Map<String, Stored> backups = mBackups.get(request.user);
                if (backups == null) {
                    backups = new HashMap<String, Stored>();
                    mBackups.put(request.user, backups);
                }
                backups.put(stored.type, stored);
            }
        }
        StandInServer.send(request.exchange, 200, null, null, contentInfo(stored.id));
    }

    /** A location: its JSON kept as a complete content. */
    private void location(StandInServer.Request request) throws IOException {
        Stored stored = new Stored(UUID.randomUUID().toString(), request.user,
                decode(request.contentInfo(), "ctype"), request.contentInfo());
        stored.bytes.write(request.body);
        stored.length = request.body.length;
        stored.date = System.currentTimeMillis();
        stored.metadata = request.json();
        mContents.put(stored.id, stored);
        pageLater(stored);
        StandInServer.send(request.exchange, 200, null, null, contentInfo(stored.id));
    }

    /**
     * The page goes out a moment after the upload is answered, as a real recipient's page and
     * status come after the uploader has its answer (the app marks the upload Sent on it, and the
     * recipient's status Delivered after).
     */
    private void pageLater(final Stored stored) {
        PAGER.schedule(() -> {
            synchronized (mServer) {
                page(stored);
            }
        }, 500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static final java.util.concurrent.ScheduledExecutorService PAGER =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "ContentPager");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * A complete file or location goes to its user or crowd as a content page (through the
     * signalling server), with the metadata as the receiving app reads it: values decoded (the
     * file name stays Base64, the receiver decodes it), a location as latitude and longitude, the
     * payload size and the flags of the Content-Info.
     */
    private void page(Stored stored) {
        String crowdId = decode(stored.info, "crowdId");
        String target = decode(stored.info, "targetJID");
        if (crowdId == null && target == null) {
            return;
        }
        JsonObject meta = new JsonObject();
        if (stored.metadata != null && stored.metadata.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : stored.metadata.getAsJsonObject().entrySet()) {
                String value = entry.getValue().getAsString();
                if (entry.getKey().equals("fileName")) {
                    meta.addProperty("fileName", value);
                    continue;
                }
                value = new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
                if (entry.getKey().equals("location") && value.contains(";")) {
                    JsonObject location = new JsonObject();
                    location.addProperty("latitude", value.split(";")[0]);
                    location.addProperty("longitude", value.split(";")[1]);
                    meta.add("location", location);
                } else {
                    meta.addProperty(entry.getKey(), value);
                }
            }
        }
        meta.addProperty("payloadSize", stored.length);
        for (String flag : new String[] {"isForwarded", "isAutoVoiceNotes"}) {
            String value = decode(stored.info, flag);
            if (value != null) {
                meta.addProperty(flag, value);
            }
        }
        String streamed = decode(stored.info, "numberOfStreamedPTTs");
        if (streamed != null) {
            meta.addProperty("numberOfStreamedPTTs", Long.parseLong(streamed.trim()));
        }
        SignallingServer.getInstance().contentPage(stored.owner,
                crowdId != null ? crowdId : target, stored.type, stored.id, meta.toString());
    }

    /** The content named, or the caller's last backup of the kind; from the Range offset. */
    private void download(StandInServer.Request request) throws IOException {
        JsonObject info = request.contentInfo();
        String type = decode(info, "ctype");
        Stored stored;
        if (info.has("contentId")) {
            stored = mContents.get(StandInServer.str(info, "contentId"));
        } else {
            Map<String, Stored> backups = mBackups.get(request.user);
            stored = (backups == null) ? null : backups.get(type);
            if (stored == null) {
                backupError(request, 404, "07", "Missing backups");
                return;
            }
        }
        if (stored == null || !stored.complete()) {
            backupError(request, 404, "00", "Content not available");
            return;
        }
        byte[] bytes = "thumbnail".equals(type) ? thumbnail(stored.bytes.toByteArray())
                : stored.bytes.toByteArray();
        String range = request.header("Range");
        int offset = (range != null && range.matches("bytes=\\d+-")) ? Integer.parseInt(
                range.substring(6, range.length() - 1)) : 0;
        offset = Math.min(offset, bytes.length);
        Map<String, String> headers = contentInfo(stored.id);
        if (offset > 0) {
            headers.put("Content-Range", "bytes " + offset + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        byte[] rest = java.util.Arrays.copyOfRange(bytes, offset, bytes.length);
        StandInServer.send(request.exchange, offset > 0 ? 206 : 200, "application/octet-stream", rest,
                headers);
    }

    /** An image scaled down to 200 pixels at most (as JPEG); other content as it is. */
    private static byte[] thumbnail(byte[] content) {
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(
                    new java.io.ByteArrayInputStream(content));
            if (image == null) {
                return content;
            }
            double scale = Math.min(1.0, 200.0 / Math.max(image.getWidth(), image.getHeight()));
            int width = Math.max(1, (int) (image.getWidth() * scale));
            int height = Math.max(1, (int) (image.getHeight() * scale));
            java.awt.image.BufferedImage small = new java.awt.image.BufferedImage(width, height,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            small.createGraphics().drawImage(image.getScaledInstance(width, height,
                    java.awt.Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(small, "jpg", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return content;
        }
    }

    private void backupInformation(StandInServer.Request request) throws IOException {
        JsonObject answer = new JsonObject();
        Map<String, Stored> backups = mBackups.get(request.user);
        if (backups != null) {
            for (Map.Entry<String, Stored> backup : backups.entrySet()) {
                JsonObject details = new JsonObject();
                details.addProperty("date", String.valueOf(backup.getValue().date));
                details.addProperty("size", backup.getValue().bytes.size());
                answer.add(backup.getKey().equals(BACKUP_CONTENT) ? "contentBackup" : "databaseBackup",
                        details);
            }
        }
        request.json(200, answer);
    }

    private static Map<String, String> contentInfo(String id) {
        JsonObject info = new JsonObject();
        info.addProperty("contentId", id);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Info", StandInServer.GSON.toJson(info));
        return headers;
    }

    private static void backupError(StandInServer.Request request, int status, String code,
            String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("statusCode", status);
        error.addProperty("code", code);
        error.addProperty("message", message);
        request.json(status, error);
    }

    // ---- public profile ----

    String profileImageUrl(String ufmi, boolean thumbnail) {
        return mImages.containsKey(ufmi) ? mServer.baseUrl() + "publicprofile/image/" + ufmi + "/"
                + (thumbnail ? "thumbnail" : "full") : null;
    }

    void profileImageFile(StandInServer.Request request, String ufmi, String size) throws IOException {
        byte[] image = mImages.get(ufmi);
        if (image == null) {
            request.error(404, "imageNotFound", "No image of " + ufmi);
        } else {
            StandInServer.send(request.exchange, 200, "image/jpeg", image, null);
        }
    }

    void profile(StandInServer.Request request, List<String> path) throws IOException {
        String method = request.method;
        if (path.size() == 1 && path.get(0).equals("profile") && method.equals("GET")) {
            JsonArray answer = new JsonArray();
            for (JsonElement ufmi : JsonParser.parseString(request.param("ufmis")).getAsJsonArray()) {
                JsonObject profile = profileOf(ufmi.getAsString());
                if (profile != null) {
                    answer.add(profile);
                }
            }
            request.json(200, answer);
        } else if (path.size() == 2 && path.get(1).equals("image") && method.equals("GET")) {
            JsonArray answer = new JsonArray();
            boolean thumbnail = "true".equals(request.param("thumbnail"));
            for (JsonElement ufmi : JsonParser.parseString(request.param("ufmis")).getAsJsonArray()) {
                byte[] image = mImages.get(ufmi.getAsString());
                if (image != null) {
                    JsonObject item = new JsonObject();
                    item.addProperty("ufmi", ufmi.getAsString());
                    item.addProperty("imageHash", hash(image));
                    item.addProperty("url", profileImageUrl(ufmi.getAsString(), thumbnail));
                    answer.add(item);
                }
            }
            request.json(200, answer);
        } else if ((path.size() == 1 && method.equals("POST")) || (path.size() == 2 && method.equals("PUT"))) {
            JsonObject sent = request.json().getAsJsonObject();
            String ufmi = StandInServer.str(sent, "ufmi");
            if (!request.user.equals(ufmi) || (path.size() == 2 && !path.get(1).equals(ufmi))) {
                request.error(403, "notOwnProfile", "Only the own profile can be changed");
                return;
            }
            JsonObject user = mServer.accounts.userByUfmi(ufmi);
            JsonObject profile = new JsonObject();
            profile.addProperty("name", StandInServer.str(sent, "name"));
            profile.add("phones", sent.get("phones"));
            profile.add("emails", sent.get("emails"));
            profile.add("ufmis", sent.get("ufmis"));
            user.add("profile", profile);
            String image = StandInServer.str(sent, "image");
            if (image != null && !image.isEmpty()) {
                mImages.put(ufmi, Base64.getMimeDecoder().decode(image));
            }
            request.json(200, profileOf(ufmi));
        } else if (path.size() == 2 && method.equals("DELETE")) {
            if (!request.user.equals(path.get(1))) {
                request.error(403, "notOwnProfile", "Only the own profile can be deleted");
                return;
            }
            mServer.accounts.userByUfmi(path.get(1)).remove("profile");
            mImages.remove(path.get(1));
            request.json(200, new JsonObject());
        } else {
            request.error(404, "notFound", "No resource " + request.path);
        }
    }

    /** The profile a user sent, or one made from the account (name, phone, email). */
    private JsonObject profileOf(String ufmi) {
        JsonObject user = mServer.accounts.userByUfmi(ufmi);
        if (user == null || !"active".equals(StandInServer.str(user, "state"))) {
            return null;
        }
        JsonObject sent = user.getAsJsonObject("profile");
        JsonObject profile = new JsonObject();
        profile.addProperty("ufmi", ufmi);
        profile.addProperty("name", sent != null ? StandInServer.str(sent, "name")
                : StandInServer.str(user, "name"));
        byte[] image = mImages.get(ufmi);
        profile.addProperty("imageHash", image == null ? null : hash(image));
        profile.addProperty("thumbnailUrl", profileImageUrl(ufmi, true));
        JsonArray phones = new JsonArray();
        JsonArray emails = new JsonArray();
        if (sent != null) {
            phones = sent.has("phones") ? sent.getAsJsonArray("phones") : phones;
            emails = sent.has("emails") ? sent.getAsJsonArray("emails") : emails;
        } else {
            if (user.has("phone")) {
                JsonObject phone = new JsonObject();
                phone.addProperty("number", StandInServer.str(user, "phone"));
                phone.addProperty("type", 1);
                phones.add(phone);
            }
            if (user.has("email")) {
                JsonObject email = new JsonObject();
                email.addProperty("email", StandInServer.str(user, "email"));
                email.addProperty("type", 1);
                emails.add(email);
            }
        }
        profile.add("phones", phones);
        profile.add("emails", emails);
        profile.add("ufmis", sent != null && sent.has("ufmis") ? sent.get("ufmis") : new JsonArray());
        profile.add("error", new JsonArray());
        profile.addProperty("trackLocationPermission", StandInServer.str(user, "trackLocationPermission"));
        return profile;
    }

    private static String hash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- crowd management ----

    /**
     * create, update, delete, query (all of the caller's crowds), get (one) and queryMembers (the
     * members of the caller's company). Requests and answers carry their values in Base64.
     */
    void crowd(StandInServer.Request request, String command) throws IOException {
        JsonObject body = request.json().getAsJsonObject();
        if (command.equals("queryMembers")) {
            queryMembers(request, body);
            return;
        }
        Map<String, String> values = new HashMap<String, String>();
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            values.put(entry.getKey(), new String(Base64.getMimeDecoder().decode(
                    entry.getValue().getAsString()), StandardCharsets.UTF_8));
        }
        String from = node(values.get("from"));
        JsonObject answer = new JsonObject();
        String code = "FF";
        String message = "OK";
        if (!request.user.equals(from)) {
            code = "06";
            message = "The request is not from the token's user";
        } else if (command.equals("create")) {
            List<String> members = nodes(values.get("members"));
            String refusal = membersRefusal(from, members);
            if (members.size() < 2) {
                code = "00";
                message = "A crowd needs two members";
            } else if (refusal != null) {
                code = refusal;
                message = "A member cannot be in this crowd";
            } else {
                JsonObject crowd = new JsonObject();
                String id = UUID.randomUUID().toString();
                crowd.addProperty("crowd-id", id);
                crowd.addProperty("alias", values.get("alias"));
                crowd.addProperty("owner", from);
                crowd.addProperty("members", String.join(",", members));
                crowd.addProperty("version", 1);
                copyFlags(values, crowd);
                mServer.array("crowds").add(crowd);
                SignallingServer.getInstance().createCrowd(id, values.get("alias"), from, members);
                encodeCrowd(crowd, answer);
            }
        } else {
            JsonObject crowd = mServer.find("crowds", "crowd-id", values.get("crowd-id"));
            List<String> members = (crowd == null) ? new ArrayList<String>()
                    : nodes(StandInServer.str(crowd, "members"));
            boolean owner = crowd != null && from.equals(StandInServer.str(crowd, "owner"));
            if (command.equals("query")) {
                JsonArray crowds = new JsonArray();
                for (JsonElement element : mServer.array("crowds")) {
                    if (nodes(StandInServer.str(element.getAsJsonObject(), "members")).contains(from)) {
                        JsonObject encoded = new JsonObject();
                        encodeCrowd(element.getAsJsonObject(), encoded);
                        crowds.add(encoded);
                    }
                }
                answer.add("crowds", crowds);
            } else if (crowd == null || !members.contains(from)) {
                code = "01";
                message = "No such crowd";
            } else if (command.equals("get")) {
                encodeCrowd(crowd, answer);
            } else if (command.equals("delete")) {
                if (!owner) {
                    code = "06";
                    message = "Only the owner deletes a crowd";
                } else {
                    mServer.array("crowds").remove(crowd);
                    SignallingServer.getInstance().deleteCrowd(values.get("crowd-id"));
                }
            } else if (command.equals("update")) {
                List<String> add = nodes(values.get("add"));
                List<String> remove = nodes(values.get("remove"));
                boolean leaving = add.isEmpty() && remove.equals(Collections.singletonList(from));
                String refusal = membersRefusal(from, add);
                if (!owner && !(leaving && !"0".equals(StandInServer.str(crowd, "allowUserLeaveGroup")))) {
                    code = "06";
                    message = "Not allowed to change the crowd";
                } else if (refusal != null) {
                    code = refusal;
                    message = "A member cannot be in this crowd";
                } else {
                    String alias = values.get("alias");
                    if (alias != null && !alias.isEmpty()) {
                        crowd.addProperty("alias", alias);
                    }
                    members.removeAll(remove);
                    for (String member : add) {
                        if (!members.contains(member)) {
                            members.add(member);
                        }
                    }
                    crowd.addProperty("members", String.join(",", members));
                    crowd.addProperty("version", StandInServer.num(crowd, "version", 1) + 1);
                    if (owner) {
                        copyFlags(values, crowd);
                    }
                    try {
                        SignallingServer.getInstance().updateCrowd(values.get("crowd-id"),
                                StandInServer.str(crowd, "alias"), add, remove);
                    } catch (NullPointerException unknown) {
                        // the signalling server was reset since: it learns the crowd anew
                        SignallingServer.getInstance().createCrowd(values.get("crowd-id"),
                                StandInServer.str(crowd, "alias"), StandInServer.str(crowd, "owner"),
                                members);
                    }
                    encodeCrowd(crowd, answer);
                }
            } else {
                code = "00";
                message = "Unknown command " + command;
            }
        }
        JsonObject rsp = new JsonObject();
        rsp.addProperty("code", code);
        rsp.addProperty("message", message);
        answer.add("rsp", rsp);
        request.json(200, answer);
    }

    /** "07" when a member is of another company than a restricted company's owner, or unknown. */
    private String membersRefusal(String owner, List<String> members) {
        JsonObject ownerUser = mServer.accounts.userByUfmi(owner);
        JsonObject company = mServer.find("companies", "id", StandInServer.str(ownerUser, "companyId"));
        for (String member : members) {
            JsonObject user = mServer.accounts.userByUfmi(member);
            if (user == null) {
                return "04";
            }
            if (StandInServer.bool(company, "outsideCommunicationRestriction")
                    && !String.valueOf(StandInServer.str(user, "companyId")).equals(
                    StandInServer.str(ownerUser, "companyId"))) {
                return "07";
            }
        }
        return null;
    }

    private static void copyFlags(Map<String, String> values, JsonObject crowd) {
        for (String flag : new String[] {"companyId", "allowNonAdminInteract", "allowUserLeaveGroup",
                "disablePttFeature"}) {
            if (values.containsKey(flag)) {
                crowd.addProperty(flag, values.get(flag));
            }
        }
    }

    /** The crowd's fields in Base64, members and owner as JIDs. */
    private void encodeCrowd(JsonObject crowd, JsonObject into) {
        String domain = "@" + mServer.data.getAsJsonObject("xmpp").get("domain").getAsString();
        for (Map.Entry<String, JsonElement> field : crowd.entrySet()) {
            String value = field.getValue().getAsString();
            if (field.getKey().equals("owner")) {
                value = value + domain;
            } else if (field.getKey().equals("members")) {
                List<String> jids = new ArrayList<String>();
                for (String member : nodes(value)) {
                    jids.add(member + domain);
                }
                value = String.join(",", jids);
            }
            into.addProperty(field.getKey(), Base64.getEncoder().encodeToString(
                    value.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static String node(String address) {
        return (address == null) ? null : address.split("[@/]")[0].trim();
    }

    private static List<String> nodes(String csl) {
        List<String> nodes = new ArrayList<String>();
        if (csl != null) {
            for (String address : csl.split(",")) {
                String node = node(address);
                if (!node.isEmpty() && !nodes.contains(node)) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    /** The members of the caller's company that it may talk to. */
    private void queryMembers(StandInServer.Request request, JsonObject body) throws IOException {
        String source = node(new String(Base64.getMimeDecoder().decode(
                StandInServer.str(body, "sourceAddress")), StandardCharsets.UTF_8));
        JsonObject me = mServer.accounts.userByUfmi(source);
        JsonArray members = new JsonArray();
        for (JsonObject user : mServer.findAll("users", "companyId", StandInServer.str(me, "companyId"))) {
            if (user == me || !"active".equals(StandInServer.str(user, "state"))) {
                continue;
            }
            JsonObject member = new JsonObject();
            member.addProperty("name", StandInServer.str(user, "name"));
            member.addProperty("ufmi", StandInServer.str(user, "ufmi"));
            JsonArray emails = new JsonArray();
            JsonArray phones = new JsonArray();
            if (user.has("email")) {
                JsonObject email = new JsonObject();
                email.addProperty("email", StandInServer.str(user, "email"));
                email.addProperty("type", 1);
                emails.add(email);
            }
            if (user.has("phone")) {
                JsonObject phone = new JsonObject();
                phone.addProperty("number", StandInServer.str(user, "phone"));
                phone.addProperty("type", 1);
                phones.add(phone);
            }
            member.add("emails", emails);
            member.add("phones", phones);
            members.add(member);
        }
        JsonObject rsp = new JsonObject();
        rsp.addProperty("code", me == null ? "01" : "FF");
        rsp.addProperty("message", me == null ? "Unknown source" : "OK");
        JsonObject answer = new JsonObject();
        answer.add("members", members);
        answer.add("rsp", rsp);
        request.json(200, answer);
    }

    // ---- contact discovery ----

    /** The app users among the phone numbers (PTN) and emails of the address book. */
    void discovery(StandInServer.Request request) throws IOException {
        JsonObject body = request.json().getAsJsonObject();
        JsonArray found = new JsonArray();
        for (JsonElement element : body.getAsJsonArray("contacts")) {
            JsonObject contact = element.getAsJsonObject();
            String key = StandInServer.str(contact, "contactInfo");
            int type = (int) StandInServer.num(contact, "contactType", 0);
            for (JsonElement candidate : mServer.array("users")) {
                JsonObject user = candidate.getAsJsonObject();
                if (!"active".equals(StandInServer.str(user, "state")) || key == null) {
                    continue;
                }
                boolean match = (type == 1) ? key.equalsIgnoreCase(StandInServer.str(user, "email"))
                        : samePhone(key, StandInServer.str(user, "phone"));
                if (match) {
                    JsonObject item = new JsonObject();
                    item.addProperty("TYPE", type);
                    item.addProperty("UFMI", StandInServer.str(user, "ufmi"));
                    item.addProperty("KEY", key);
                    found.add(item);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("msg", "OK");
        answer.add("contacts", found);
        request.json(200, answer);
    }

    /** Same digits, or one ends with the other (a number written without its country code). */
    private static boolean samePhone(String a, String b) {
        String x = (a == null) ? "" : a.replaceAll("\\D", "");
        String y = (b == null) ? "" : b.replaceAll("\\D", "");
        return Math.min(x.length(), y.length()) >= 8 && (x.endsWith(y) || y.endsWith(x));
    }

    // ---- metrics, end-user logs, CDRs, upgrade download ----

    /** A call-metrics record (XML), or an end-user log (multipart: stanza "xml", zip "myFile"). */
    void metrics(StandInServer.Request request) throws IOException {
        String type = request.header("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(type, request.body);
            byte[] stanza = parts.get("xml");
            mUploads.add("log " + (stanza == null ? "" : new String(stanza, StandardCharsets.UTF_8))
                    + (parts.containsKey("myFile") ? " +" + parts.get("myFile").length + " bytes" : ""));
            StandInServer.send(request.exchange, 200, "text/plain",
                    "Trouble Log Server Acknowledge!".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        mUploads.add("metrics " + request.text());
        request.xml("<?xml version=\"1.0\"?><response><result value=\"OK\"/><l-usr id=\""
                + mUploads.size() + "\"/></response>");
    }

    void cdr(StandInServer.Request request) throws IOException {
        mUploads.add("cdr " + request.text());
        request.xml("<?xml version=\"1.0\"?><response><result value=\"OK\"/></response>");
    }

    void download(StandInServer.Request request, String name) throws IOException {
        JsonObject downloads = mServer.data.getAsJsonObject("downloads");
        String content = StandInServer.str(downloads, name);
        if (content == null) {
            request.error(404, "notFound", "No download " + name);
            return;
        }
        StandInServer.send(request.exchange, 200, name.endsWith(".apk")
                ? "application/vnd.android.package-archive" : "image/png",
                Base64.getMimeDecoder().decode(content), null);
    }

    /** The parts of a multipart/form-data body by their names. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headersEnd = indexOf(body, crlf2, headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart,
                        StandardCharsets.ISO_8859_1);
                java.util.regex.Matcher name = java.util.regex.Pattern.compile(
                        "[;\\s]name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    parts.put(name.group(1), java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                }
            }
            start = next;
        }
        Log.d(TAG, "multipart parts " + parts.keySet());
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
