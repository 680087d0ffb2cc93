// Part of the back-end stand-in (standin.server.StandInServer): the portal and trade REST
// services, which cannot be had here. Portal info (company, features, workdays), workday events,
// tasks with their status, activity and location events, absences, notifications (made from what
// employees report, read, dismissed and deleted), company contacts, the employees' task status for
// monitoring, the locked-logout PIN and company location tracking; trade: forms, surveys, report
// data, goals, points of sale and task creation. Everything is kept in the state of the data file.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Portal {
    private static final String WORKDAY_TIME = "yyyy-MM-dd'T'HH:mm:ss'.000Z'";
    private static final String TASK_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final StandInServer mServer;
    /** Evidence images by their path under portal/evidence/. */
    private final Map<String, byte[]> mEvidence = new HashMap<String, byte[]>();

    Portal(StandInServer server) {
        mServer = server;
    }

    void reset() {
        mEvidence.clear();
    }

    void handle(StandInServer.Request request, List<String> path) throws IOException {
        String first = path.isEmpty() ? "" : path.get(0);
        String method = request.method;
        JsonObject me = mServer.accounts.userByUfmi(request.user);
        switch (first) {
            case "portal-info":
                if (path.size() == 2) {
                    portalInfo(request, path.get(1));
                    return;
                }
                break;
            case "workday":
                if (method.equals("PUT") && path.size() == 3) {
                    workdayEvent(request, me, Long.parseLong(path.get(1)));
                    return;
                }
                break;
            case "absence":
                request.json(200, absences(me, request.param("startDate"), request.param("endDate")));
                return;
            case "task":
                if (method.equals("POST") && path.size() == 1) {
                    createTasks(request, me);
                } else if (method.equals("GET") && path.size() == 2) {
                    tasks(request, path.get(1));
                } else if (path.size() == 3) {
                    taskUpdate(request, me, Long.parseLong(path.get(1)), path.get(2));
                } else {
                    break;
                }
                return;
            case "notification":
                notifications(request, me, path);
                return;
            case "company":
                request.json(200, companyContacts(me));
                return;
            case "employee":
                monitoring(request, me);
                return;
            case "locked-logout":
                JsonObject company = mServer.find("companies", "id", StandInServer.str(me, "companyId"));
                String pin = StandInServer.str(request.json().getAsJsonObject(), "lockedLogoutPin");
                if (pin != null && pin.equals(StandInServer.str(company, "lockedLogoutPin"))) {
                    StandInServer.send(request.exchange, 200, null, null, null);
                } else {
                    request.error(403, "wrongPin", "Wrong PIN");
                }
                return;
            case "track-location":
                trackLocation(request, path);
                return;
            case "mobile-trade":
                trade(request, me, path.subList(1, path.size()));
                return;
            default:
                break;
        }
        request.error(404, "notFound", "No resource " + request.path);
    }

    /** A stored evidence image (portal/evidence/...). */
    void evidence(StandInServer.Request request, List<String> path) throws IOException {
        byte[] image = mEvidence.get(String.join("/", path.subList(1, path.size())));
        if (image == null) {
            request.error(404, "evidenceNotFound", "No evidence at " + request.path);
        } else {
            StandInServer.send(request.exchange, 200, "image/jpeg", image, null);
        }
    }

    /** Stores Base64 image data under portal/evidence/<path>; returns the file name. */
    private String keepEvidence(String path, String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        mEvidence.put(path, Base64.getMimeDecoder().decode(base64));
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private String evidenceUrl(String kind) {
        return mServer.baseUrl() + "portal/evidence/" + kind;
    }

    // ---- portal info ----

    /** The resources asked for: company, features, taskEvidenceUrl, workday (with a date range). */
    private void portalInfo(StandInServer.Request request, String ufmi) throws IOException {
        JsonObject user = mServer.accounts.userByUfmi(ufmi);
        if (user == null) {
            request.error(404, "userNotFound", "No user " + ufmi);
            return;
        }
        JsonObject company = mServer.find("companies", "id", StandInServer.str(user, "companyId"));
        List<String> resources = new ArrayList<String>();
        for (String value : request.params("resources")) {
            for (String resource : value.split(",")) {
                resources.add(resource.trim());
            }
        }
        JsonObject answer = new JsonObject();
        if (resources.contains("company") && company != null) {
            answer.addProperty("company", StandInServer.str(company, "name"));
            answer.addProperty("companyId", StandInServer.num(company, "id", 0));
            answer.addProperty("hasCompanyOutsideCommunicationRestriction",
                    StandInServer.bool(company, "outsideCommunicationRestriction"));
        }
        if (resources.contains("features")) {
            JsonArray features = new JsonArray();
            if (company != null) {
                for (Map.Entry<String, JsonElement> feature
                        : company.getAsJsonObject("features").entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("name", feature.getKey());
                    item.addProperty("enabled", feature.getValue().getAsBoolean());
                    features.add(item);
                }
            }
            answer.add("features", features);
            answer.addProperty("employeeId", StandInServer.num(user, "employeeId", 0));
        }
        if (resources.contains("taskEvidenceUrl")) {
            answer.addProperty("evidencesTaskUrl", evidenceUrl("task/:taskId/"));
            answer.addProperty("evidencesActivityUrl", evidenceUrl("activity/:taskId/:activityId/"));
        }
        if (resources.contains("workday")) {
            JsonArray workdays = new JsonArray();
            for (JsonObject workday : mServer.findAll("workdays", "employeeId",
                    StandInServer.num(user, "employeeId", -1))) {
                if (inRange(StandInServer.str(workday, "date"), request.param("startDate"),
                        request.param("endDate"))) {
                    workdays.add(workday);
                }
            }
            answer.add("workdays", workdays);
            answer.addProperty("evidencesWorkdayUrl", evidenceUrl("workday/:workdayId/"));
        }
        request.json(200, answer);
    }

    // ---- workday events ----

    /**
     * Records an operation (startJourney, stopJourney, skipWorkday, delayWorkday, endEarly,
     * startInterval, endInterval) on the caller's workday; skip, delay and end early are reported to
     * the company's managers.
     */
    private void workdayEvent(StandInServer.Request request, JsonObject me, long workdayId)
            throws IOException {
        JsonObject workday = mServer.find("workdays", "workdayId", workdayId);
        if (workday == null || StandInServer.num(workday, "employeeId", -1)
                != StandInServer.num(me, "employeeId", -2)) {
            request.error(404, "workdayNotFound", "No workday " + workdayId);
            return;
        }
        JsonObject body = request.json().getAsJsonObject();
        String operation = StandInServer.str(body, "operation");
        List<String> known = java.util.Arrays.asList("startJourney", "stopJourney", "skipWorkday",
                "delayWorkday", "endEarly", "startInterval", "endInterval");
        if (!known.contains(operation)) {
            request.error(400, "invalidOperation", "Unknown operation " + operation);
            return;
        }
        JsonObject event = body.has("data") && body.get("data").isJsonObject()
                ? body.getAsJsonObject("data") : new JsonObject();
        String date = StandInServer.format(WORKDAY_TIME).format(
                new Date(StandInServer.num(event, "timestamp", System.currentTimeMillis())));

        JsonArray records = workday.getAsJsonArray("workdayEvent");
        if (records == null) {
            records = new JsonArray();
            workday.add("workdayEvent", records);
        }
        JsonObject record;
        if (records.size() == 0) {
            record = new JsonObject();
            record.addProperty("id", mServer.newId());
            record.addProperty("date", StandInServer.str(workday, "date"));
            record.addProperty("workdayId", workdayId);
            record.add("workdayEventOperations", new JsonArray());
            records.add(record);
        } else {
            record = records.get(0).getAsJsonObject();
        }
        JsonArray operations = record.getAsJsonArray("workdayEventOperations");
        for (JsonElement done : operations) {
            if (operation.equals(StandInServer.str(done.getAsJsonObject(), "operation"))
                    && date.equals(StandInServer.str(done.getAsJsonObject(), "date"))) {
                // the same report sent again (a retry of a pending event)
                request.json(200, record);
                return;
            }
        }
        long id = mServer.newId();
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("date", date);
        entry.addProperty("operation", operation);
        entry.addProperty("message", StandInServer.str(event, "notes"));
        JsonObject evidence = event.has("evidence") && event.get("evidence").isJsonObject()
                ? event.getAsJsonObject("evidence") : null;
        entry.addProperty("evidence", (evidence == null) ? null : keepEvidence("workday/" + workdayId
                + "/" + id + "." + StandInServer.str(evidence, "type"),
                StandInServer.str(evidence, "data")));
        entry.addProperty("offset", StandInServer.num(event, "offset", 0));
        entry.addProperty("workdayEventId", StandInServer.num(record, "id", 0));
        operations.add(entry);

        String location = event.has("location") && !event.get("location").isJsonNull()
                ? StandInServer.GSON.toJson(event.get("location")) : null;
        String now = StandInServer.format(WORKDAY_TIME).format(new Date());
        switch (operation) {
            case "startJourney":
                record.addProperty("startClientTime", date);
                record.addProperty("startServerTime", now);
                record.addProperty("startLocation", location);
                break;
            case "stopJourney":
                record.addProperty("stopClientTime", date);
                record.addProperty("stopServerTime", now);
                record.addProperty("stopLocation", location);
                break;
            case "startInterval":
                record.addProperty("intervalStartTime", date);
                break;
            case "endInterval":
                record.addProperty("intervalEndTime", date);
                break;
            case "skipWorkday":
                notifyManagers(me, "WORKDAY_SKIP", workday, null, entry);
                break;
            case "delayWorkday":
                notifyManagers(me, "WORKDAY_DELAY", workday, null, entry);
                break;
            default:
                notifyManagers(me, "WORKDAY_END_EARLY", workday, null, entry);
                break;
        }
        request.json(200, record);
    }

    // ---- absences ----

    private JsonArray absences(JsonObject me, String start, String end) {
        JsonArray answer = new JsonArray();
        for (JsonObject absence : mServer.findAll("absences", "employeeId",
                StandInServer.num(me, "employeeId", -1))) {
            if (overlaps(StandInServer.str(absence, "startDate"), StandInServer.str(absence, "endDate"),
                    start, end)) {
                answer.add(absence);
            }
        }
        return answer;
    }

    // ---- tasks ----

    private void tasks(StandInServer.Request request, String ufmi) throws IOException {
        JsonObject user = mServer.accounts.userByUfmi(ufmi);
        JsonArray answer = new JsonArray();
        for (JsonObject task : mServer.findAll("tasks", "employeeId",
                StandInServer.num(user, "employeeId", -1))) {
            if (overlaps(StandInServer.str(task, "startDate"), StandInServer.str(task, "endDate"),
                    request.param("startDate"), request.param("endDate"))) {
                JsonObject copy = task.deepCopy();
                copy.addProperty("member", ufmi);
                answer.add(copy);
            }
        }
        request.json(200, answer);
    }

    /** status (WORKING, PENDING, DONE), activity or location-event of a task of the caller. */
    private void taskUpdate(StandInServer.Request request, JsonObject me, long taskId, String what)
            throws IOException {
        JsonObject task = mServer.find("tasks", "id", taskId);
        if (task == null || StandInServer.num(task, "employeeId", -1)
                != StandInServer.num(me, "employeeId", -2)) {
            request.error(404, "taskNotFound", "No task " + taskId);
            return;
        }
        switch (what) {
            case "status":
                taskStatus(request, me, task, request.json().getAsJsonObject());
                return;
            case "activity":
                for (JsonElement element : request.json().getAsJsonArray()) {
                    JsonObject done = element.getAsJsonObject();
                    JsonObject activity = null;
                    for (JsonElement candidate : task.getAsJsonArray("activities")) {
                        if (StandInServer.num(candidate.getAsJsonObject(), "id", -1)
                                == StandInServer.num(done, "activityId", -2)) {
                            activity = candidate.getAsJsonObject();
                        }
                    }
                    if (activity == null) {
                        request.error(404, "activityNotFound", "No activity in task " + taskId);
                        return;
                    }
                    long id = mServer.newId();
                    JsonObject event = new JsonObject();
                    event.addProperty("id", id);
                    event.addProperty("finishTime", StandInServer.format(TASK_TIME).format(new Date(
                            StandInServer.num(done, "finishTime", System.currentTimeMillis()))));
                    JsonObject evidence = done.has("evidence") && done.get("evidence").isJsonObject()
                            ? done.getAsJsonObject("evidence") : null;
                    JsonObject details = (evidence != null && evidence.has("data")
                            && evidence.get("data").isJsonObject()) ? evidence.getAsJsonObject("data") : null;
                    if ("PHOTO".equals(StandInServer.str(evidence, "type"))) {
                        event.addProperty("evidence", keepEvidence("activity/" + taskId + "/"
                                + StandInServer.num(activity, "id", 0) + "/" + id + "."
                                + StandInServer.str(details, "type"), StandInServer.str(details, "data")));
                    } else {
                        event.addProperty("evidence", StandInServer.str(details, "data"));
                    }
                    event.addProperty("activityId", StandInServer.num(activity, "id", 0));
                    JsonArray events = activity.getAsJsonArray("activityEvents");
                    if (events == null) {
                        events = new JsonArray();
                        activity.add("activityEvents", events);
                    }
                    events.add(event);
                }
                request.json(200, task);
                return;
            case "location-event":
                JsonArray kept = task.getAsJsonArray("locationEvents");
                if (kept == null) {
                    kept = new JsonArray();
                    task.add("locationEvents", kept);
                }
                for (JsonElement element : request.json().getAsJsonArray()) {
                    kept.add(element);
                    String category = StandInServer.str(element.getAsJsonObject(), "event");
                    if ("OUT_OF_RANGE".equals(category) || "TURN_OFF_GPS".equals(category)) {
                        notifyManagers(me, category, null, task, null);
                    }
                }
                request.json(200, kept);
                return;
            default:
                request.error(404, "notFound", "No resource " + request.path);
        }
    }

    private void taskStatus(StandInServer.Request request, JsonObject me, JsonObject task,
            JsonObject body) throws IOException {
        String status = StandInServer.str(body, "status");
        JsonArray events = task.getAsJsonArray("taskEvents");
        if (events == null) {
            events = new JsonArray();
            task.add("taskEvents", events);
        }
        JsonObject record;
        if (events.size() == 0) {
            record = new JsonObject();
            record.addProperty("id", mServer.newId());
            record.addProperty("taskId", StandInServer.num(task, "id", 0));
            events.add(record);
        } else {
            record = events.get(0).getAsJsonObject();
        }
        String time = StandInServer.format(TASK_TIME).format(new Date(
                StandInServer.num(body, "date", System.currentTimeMillis())));
        JsonObject evidence = body.has("evidence") && body.get("evidence").isJsonObject()
                ? body.getAsJsonObject("evidence") : null;
        JsonObject photo = (evidence != null && evidence.has("photo") && evidence.get("photo").isJsonObject())
                ? evidence.getAsJsonObject("photo") : null;
        String taskPath = "task/" + StandInServer.num(task, "id", 0) + "/";
        if ("WORKING".equals(status)) {
            if (record.has("startTime")) {
                request.error(409, "taskAlreadyStarted", "The task was started already");
                return;
            }
            if (photo != null && record.has("selfieEvidence")) {
                request.error(409, "selfieAlreadyProvided", "The start photo was sent already");
                return;
            }
            record.addProperty("startTime", time);
            if (photo != null) {
                record.addProperty("selfieEvidence", keepEvidence(taskPath + "selfie-"
                        + mServer.newId() + "." + StandInServer.str(photo, "type"),
                        StandInServer.str(photo, "data")));
                record.addProperty("selfieTimestamp", time);
            }
        } else if ("PENDING".equals(status)) {
            record.addProperty("evidenceTimestamp", time);
            record.addProperty("observation", StandInServer.str(body, "observation"));
            record.addProperty("textEvidence", StandInServer.str(evidence, "text"));
            if (photo != null) {
                record.addProperty("photoEvidence", keepEvidence(taskPath + "evidence-"
                        + mServer.newId() + "." + StandInServer.str(photo, "type"),
                        StandInServer.str(photo, "data")));
            }
            notifyManagers(me, "TASK_PENDING", null, task, null);
        } else if ("DONE".equals(status)) {
            record.addProperty("finishTime", time);
            record.addProperty("observation", StandInServer.str(body, "observation"));
        } else {
            request.error(400, "invalidStatus", "Unknown status " + status);
            return;
        }
        record.addProperty("status", status);
        request.json(200, task);
    }

    /**
     * A task for each employee named, at the point of sale with the code given; refused when it
     * starts in the past, or clashes with another task or an absence of an employee.
     */
    private void createTasks(StandInServer.Request request, JsonObject me) throws IOException {
        JsonObject body = request.json().getAsJsonObject();
        String timezone = StandInServer.str(body, "timezone");
        TimeZone zone = TimeZone.getTimeZone(timezone == null ? "UTC" : timezone);
        long start = instant(StandInServer.str(body, "startDate"), StandInServer.str(body, "startTime"), zone);
        long end = instant(StandInServer.str(body, "endDate"), StandInServer.str(body, "endTime"), zone);
        JsonObject answer = new JsonObject();
        if (start < System.currentTimeMillis() - 60000L || end < start) {
            JsonObject error = new JsonObject();
            error.addProperty("description", "dateAndTimeInThePast");
            JsonArray errors = new JsonArray();
            errors.add(error);
            answer.addProperty("code", 400);
            answer.addProperty("description", "invalidTaskDate");
            answer.add("errors", errors);
            request.json(400, answer);
            return;
        }
        JsonObject pointOfSale = mServer.find("pointsOfSale", "code",
                StandInServer.str(body, "pointOfSaleCode"));
        JsonArray clashes = new JsonArray();
        JsonArray clashDetails = new JsonArray();
        JsonArray absent = new JsonArray();
        for (JsonElement employee : body.getAsJsonArray("employees")) {
            for (JsonObject task : mServer.findAll("tasks", "employeeId", employee.getAsLong())) {
                TimeZone taskZone = TimeZone.getTimeZone(StandInServer.str(task, "timezone"));
                if (instant(StandInServer.str(task, "startDate"), StandInServer.str(task, "startTime"),
                        taskZone) < end && instant(StandInServer.str(task, "endDate"),
                        StandInServer.str(task, "endTime"), taskZone) > start) {
                    clashes.add(StandInServer.num(task, "id", 0));
                    JsonObject details = new JsonObject();
                    for (String field : new String[] {"startDate", "endDate", "startTime", "endTime",
                            "timezone", "title"}) {
                        details.addProperty(field, StandInServer.str(task, field));
                    }
                    clashDetails.add(details);
                }
            }
            for (JsonObject absence : mServer.findAll("absences", "employeeId", employee.getAsLong())) {
                if (overlaps(StandInServer.str(absence, "startDate"), StandInServer.str(absence, "endDate"),
                        StandInServer.str(body, "startDate"), StandInServer.str(body, "endDate"))) {
                    absent.add(absence);
                }
            }
        }
        if (clashes.size() > 0 || absent.size() > 0) {
            answer.addProperty("code", 409);
            answer.addProperty("description", clashes.size() > 0 ? "tasksConflict" : "absencesConflict");
            answer.add("tasks", clashes);
            answer.add("tasksDetails", clashDetails);
            answer.add("absences", absent);
            request.json(409, answer);
            return;
        }
        JsonArray created = new JsonArray();
        for (JsonElement employee : body.getAsJsonArray("employees")) {
            long id = mServer.newId();
            JsonObject task = new JsonObject();
            task.addProperty("id", id);
            task.addProperty("employeeId", employee.getAsLong());
            task.addProperty("createdBy", StandInServer.num(me, "employeeId", 0));
            for (String field : new String[] {"title", "description", "startDate", "startTime",
                    "endDate", "endTime"}) {
                task.addProperty(field, StandInServer.str(body, field));
            }
            task.addProperty("timezone", zone.getID());
            task.add("locationTolerance", body.get("locationTolerance"));
            task.addProperty("isEvidenceMandatory", StandInServer.bool(body, "isEvidenceMandatory"));
            task.addProperty("isLocationEventEnabled", StandInServer.bool(body, "isLocationEventEnabled"));
            task.addProperty("isStartLocationMandatory",
                    StandInServer.bool(body, "isStartLocationMandatory"));
            if (pointOfSale != null) {
                task.addProperty("pointOfSaleId", StandInServer.num(pointOfSale, "id", 0));
                task.addProperty("location", StandInServer.GSON.toJson(location(pointOfSale)));
            }
            JsonArray activities = new JsonArray();
            for (JsonElement element : body.getAsJsonArray("activities")) {
                JsonObject activity = new JsonObject();
                activity.addProperty("id", mServer.newId());
                activity.addProperty("taskId", id);
                activity.addProperty("description", StandInServer.str(element.getAsJsonObject(), "description"));
                activity.addProperty("evidenceType", StandInServer.str(element.getAsJsonObject(), "evidenceType"));
                activity.add("activityEvents", new JsonArray());
                activities.add(activity);
            }
            task.add("activities", activities);
            task.add("taskEvents", new JsonArray());
            mServer.array("tasks").add(task);
            created.add(id);
        }
        answer.add("tasks", created);
        request.json(200, answer);
    }

    /** The location of a point of sale as the app keeps it (name, address, coordinates). */
    private static JsonObject location(JsonObject pointOfSale) {
        JsonObject address = pointOfSale.getAsJsonObject("address");
        JsonObject location = new JsonObject();
        location.addProperty("name", StandInServer.str(pointOfSale, "name"));
        location.addProperty("address", StandInServer.str(address, "address") + ", "
                + StandInServer.str(address, "number") + " - " + StandInServer.str(address, "city"));
        location.addProperty("coordinates", StandInServer.str(address, "coordinates"));
        location.addProperty("photoReference", "");
        return location;
    }

    // ---- notifications ----

    /** A notification to each manager of the employee's company about a workday or a task. */
    private void notifyManagers(JsonObject employee, String type, JsonObject workday, JsonObject task,
            JsonObject operation) {
        for (JsonObject manager : mServer.findAll("users", "companyId",
                StandInServer.str(employee, "companyId"))) {
            if (!StandInServer.bool(manager, "manager") || manager == employee) {
                continue;
            }
            JsonObject notification = new JsonObject();
            notification.addProperty("id", mServer.newId());
            notification.addProperty("recipient", StandInServer.str(manager, "ufmi"));
            notification.addProperty("type", type);
            notification.addProperty("status", "NOT_VISUALIZED");
            notification.addProperty("notificationDate",
                    StandInServer.format("yyyy-MM-dd HH:mm:ss").format(new Date()));
            notification.addProperty("ufmi", StandInServer.str(employee, "ufmi"));
            notification.addProperty("name", StandInServer.str(employee, "name"));
            if (workday != null) {
                notification.addProperty("eventDate", StandInServer.str(workday, "date"));
                notification.addProperty("workdayId", StandInServer.num(workday, "workdayId", 0));
                notification.addProperty("workdayStartTime", StandInServer.str(workday, "startTime"));
                notification.addProperty("workdayEndTime", StandInServer.str(workday, "endTime"));
                notification.addProperty("timezone", StandInServer.str(workday, "timezone"));
                notification.addProperty("offset", StandInServer.num(operation, "offset", 0));
                notification.addProperty("description", StandInServer.str(operation, "message"));
            } else {
                notification.addProperty("eventDate", StandInServer.str(task, "startDate"));
                notification.addProperty("taskId", StandInServer.num(task, "id", 0));
                notification.addProperty("description", StandInServer.str(task, "title"));
            }
            mServer.array("notifications").add(notification);
        }
    }

    private void notifications(StandInServer.Request request, JsonObject me, List<String> path)
            throws IOException {
        String ufmi = StandInServer.str(me, "ufmi");
        if (request.method.equals("GET")) {
            String visualized = request.param("isVisualized");
            List<JsonObject> mine = new ArrayList<JsonObject>();
            for (JsonObject notification : mServer.findAll("notifications", "recipient", ufmi)) {
                if (visualized == null || (visualized.equals("1")
                        == "VISUALIZED".equals(StandInServer.str(notification, "status")))) {
                    mine.add(0, notification);
                }
            }
            int size = request.param("size") == null ? 20 : Integer.parseInt(request.param("size"));
            int page = request.param("page") == null ? 1 : Integer.parseInt(request.param("page"));
            JsonArray pageItems = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
                pageItems.add(mine.get(i));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("notificationsCount", mine.size());
            answer.add("notifications", pageItems);
            request.json(200, answer);
            return;
        }
        List<Long> ids = new ArrayList<Long>();
        JsonArray named = request.method.equals("PUT")
                ? request.json().getAsJsonObject().getAsJsonArray("notifications")
                : com.google.gson.JsonParser.parseString(request.param("notifications")).getAsJsonArray();
        for (JsonElement id : named) {
            ids.add(id.getAsLong());
        }
        JsonArray all = mServer.array("notifications");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject notification = all.get(i).getAsJsonObject();
            if (ufmi.equals(StandInServer.str(notification, "recipient"))
                    && ids.contains(StandInServer.num(notification, "id", -1))) {
                if (request.method.equals("PUT") && path.size() == 2 && path.get(1).equals("dismiss")) {
                    notification.addProperty("status", "VISUALIZED");
                } else if (request.method.equals("DELETE")) {
                    all.remove(i);
                }
            }
        }
        StandInServer.send(request.exchange, 200, null, null, null);
    }

    // ---- people ----

    private JsonArray companyContacts(JsonObject me) {
        JsonArray answer = new JsonArray();
        for (JsonObject user : mServer.findAll("users", "companyId", StandInServer.str(me, "companyId"))) {
            if (user != me && "active".equals(StandInServer.str(user, "state"))) {
                JsonObject contact = new JsonObject();
                contact.addProperty("name", StandInServer.str(user, "name"));
                contact.addProperty("email", StandInServer.str(user, "email"));
                contact.addProperty("phoneNumber", StandInServer.str(user, "phone"));
                contact.addProperty("ufmi", StandInServer.str(user, "ufmi"));
                answer.add(contact);
            }
        }
        return answer;
    }

    /** For a manager: each employee of the company with the state of the day's current task. */
    private void monitoring(StandInServer.Request request, JsonObject me) throws IOException {
        if (!StandInServer.bool(me, "manager")) {
            request.error(403, "notManager", "Only managers monitor tasks");
            return;
        }
        String day = StandInServer.today(0);
        JsonArray answer = new JsonArray();
        for (JsonObject user : mServer.findAll("users", "companyId", StandInServer.str(me, "companyId"))) {
            if (user == me || !user.has("employeeId")) {
                continue;
            }
            JsonObject employee = new JsonObject();
            employee.addProperty("name", StandInServer.str(user, "name"));
            employee.addProperty("ufmi", StandInServer.str(user, "ufmi"));
            employee.addProperty("photoUrl", mServer.content.profileImageUrl(
                    StandInServer.str(user, "ufmi"), true));
            JsonObject item = new JsonObject();
            item.add("employee", employee);
            // the day's first task not completed (or its last one, when all are)
            JsonObject current = null;
            for (JsonObject task : mServer.findAll("tasks", "employeeId",
                    StandInServer.num(user, "employeeId", -1))) {
                if (overlaps(StandInServer.str(task, "startDate"), StandInServer.str(task, "endDate"),
                        day, day) && (current == null || "Completed".equals(taskState(current)))) {
                    current = task;
                }
            }
            if (current != null) {
                JsonObject task = new JsonObject();
                task.addProperty("status", taskState(current));
                task.addProperty("name", StandInServer.str(current, "title"));
                item.add("task", task);
            }
            answer.add(item);
        }
        request.json(200, answer);
    }

    /** Working, Pending, Completed; or Late / To do for a task not started. */
    private String taskState(JsonObject task) {
        JsonArray events = task.getAsJsonArray("taskEvents");
        String status = (events == null || events.size() == 0) ? null
                : StandInServer.str(events.get(0).getAsJsonObject(), "status");
        if ("DONE".equals(status)) {
            return "Completed";
        } else if ("PENDING".equals(status)) {
            return "Pending";
        } else if ("WORKING".equals(status)) {
            return "Working";
        }
        long start = instant(StandInServer.str(task, "startDate"), StandInServer.str(task, "startTime"),
                TimeZone.getTimeZone(StandInServer.str(task, "timezone")));
        return start < System.currentTimeMillis() ? "Late" : "To do";
    }

    private void trackLocation(StandInServer.Request request, List<String> path) throws IOException {
        JsonObject user = (path.size() == 3) ? mServer.accounts.userByUfmi(path.get(1)) : null;
        if (user == null || !path.get(1).equals(request.user)) {
            request.error(404, "userNotFound", "No user at " + request.path);
            return;
        }
        JsonObject body = request.json().getAsJsonObject();
        if (path.get(2).equals("permission")) {
            user.addProperty("trackLocationPermission", StandInServer.str(body, "trackLocationPermission"));
        } else {
            JsonArray locations = user.getAsJsonArray("trackedLocations");
            if (locations == null) {
                locations = new JsonArray();
                user.add("trackedLocations", locations);
            }
            locations.add(body);
        }
        StandInServer.send(request.exchange, 200, null, null, null);
    }

    // ---- trade ----

    private void trade(StandInServer.Request request, JsonObject me, List<String> path) throws IOException {
        String what = path.isEmpty() ? "" : path.get(0);
        String companyId = StandInServer.str(me, "companyId");
        if (what.equals("company") && path.size() == 2 && path.get(1).equals("form")) {
            String theme = request.param("theme");
            String active = request.param("isActive");
            JsonArray answer = new JsonArray();
            for (JsonObject form : mServer.findAll("forms", "companyId", companyId)) {
                if ((theme == null || theme.equals(StandInServer.str(form, "theme")))
                        && (active == null || active.equals("1") == StandInServer.bool(form, "isActive"))) {
                    answer.add(formSummary(form));
                }
            }
            request.json(200, answer);
        } else if (what.equals("form") && path.size() == 1) {
            String employeeId = request.param("employeeId");
            String pointOfSaleId = request.param("pointOfSaleId");
            JsonArray answer = new JsonArray();
            for (JsonObject form : mServer.findAll("forms", "companyId", companyId)) {
                if (StandInServer.bool(form, "isActive") && names(form, "employees", employeeId)
                        && names(form, "pointsOfSale", pointOfSaleId)) {
                    answer.add(formSummary(form));
                }
            }
            request.json(200, answer);
        } else if (what.equals("form") && path.size() == 2) {
            JsonObject form = mServer.find("forms", "id", path.get(1));
            if (form == null || !String.valueOf(companyId).equals(StandInServer.str(form, "companyId"))) {
                request.error(404, "formNotFound", "No form " + path.get(1));
                return;
            }
            JsonObject answer = formSummary(form);
            answer.add("themeItems", form.get("themeItems"));
            answer.add("formQuestions", form.get("formQuestions"));
            request.json(200, answer);
        } else if (what.equals("survey") && request.method.equals("POST")) {
            sendSurvey(request, me);
        } else if (what.equals("survey")) {
            report(request, me);
        } else if (what.equals("goal")) {
            goals(request, me);
        } else if (what.equals("point-of-sale")) {
            pointsOfSale(request, companyId);
        } else {
            request.error(404, "notFound", "No resource " + request.path);
        }
    }

    /** True when the form's list is empty (all) or holds the value. */
    private static boolean names(JsonObject form, String list, String value) {
        JsonArray values = form.getAsJsonArray(list);
        if (value == null || values == null || values.size() == 0) {
            return true;
        }
        for (JsonElement element : values) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject formSummary(JsonObject form) {
        JsonObject summary = new JsonObject();
        for (String field : new String[] {"id", "title", "description", "theme", "isMandatory",
                "allowsMultipleAnswers", "version"}) {
            summary.add(field, form.has(field) ? form.get(field) : JsonNull.INSTANCE);
        }
        summary.addProperty("hasGoal", mServer.find("goals", "formId",
                StandInServer.num(form, "id", -1)) != null);
        return summary;
    }

    private JsonObject question(long questionId) {
        for (JsonElement form : mServer.array("forms")) {
            for (JsonElement question : form.getAsJsonObject().getAsJsonArray("formQuestions")) {
                if (StandInServer.num(question.getAsJsonObject(), "id", -1) == questionId) {
                    return question.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /**
     * Keeps the answers of a form: refused for another form version, a second answer where only
     * one is allowed (same employee, point of sale and day), or a task not started.
     */
    private void sendSurvey(StandInServer.Request request, JsonObject me) throws IOException {
        JsonObject survey = request.json().getAsJsonObject();
        JsonObject form = mServer.find("forms", "id", StandInServer.str(survey, "formId"));
        if (form == null) {
            request.error(404, "formNotFound", "No form " + StandInServer.str(survey, "formId"));
            return;
        }
        if (StandInServer.num(survey, "formVersion", 0) != StandInServer.num(form, "version", 0)) {
            request.error(409, "formVersionMismatch", "The form changed");
            return;
        }
        long employeeId = StandInServer.num(me, "employeeId", 0);
        String day = day(StandInServer.str(survey, "answerTimestamp"));
        if (!StandInServer.bool(form, "allowsMultipleAnswers")) {
            for (JsonObject sent : mServer.findAll("surveys", "formId", StandInServer.num(form, "id", 0))) {
                if (StandInServer.num(sent, "employeeId", -1) == employeeId
                        && String.valueOf(StandInServer.str(sent, "pointOfSaleId")).equals(
                        String.valueOf(StandInServer.str(survey, "pointOfSaleId")))
                        && day.equals(day(StandInServer.str(sent, "answerTimestamp")))) {
                    request.error(409, "formAlreadyAnswered", "The form was answered already");
                    return;
                }
            }
        }
        if (survey.has("taskId") && !survey.get("taskId").isJsonNull()) {
            JsonObject task = mServer.find("tasks", "id", StandInServer.str(survey, "taskId"));
            JsonArray events = (task == null) ? null : task.getAsJsonArray("taskEvents");
            if (events == null || events.size() == 0 || !events.get(0).getAsJsonObject().has("startTime")) {
                request.error(409, "taskNotStarted", "The task was not started");
                return;
            }
        }
        long id = mServer.newId();
        survey.addProperty("id", id);
        survey.addProperty("employeeId", employeeId);
        if (survey.has("surveyData")) {
            for (JsonElement element : survey.getAsJsonArray("surveyData")) {
                JsonObject answer = element.getAsJsonObject();
                if (answer.has("answerImage") && answer.get("answerImage").isJsonObject()) {
                    JsonObject image = answer.getAsJsonObject("answerImage");
                    answer.addProperty("answerImage", evidenceUrl("survey/" + id + "/") + keepEvidence(
                            "survey/" + id + "/" + StandInServer.num(answer, "formQuestionId", 0) + "."
                                    + StandInServer.str(image, "type"), StandInServer.str(image, "data")));
                }
            }
        }
        mServer.array("surveys").add(survey);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        request.json(201, answer);
    }

    /**
     * Report data of the surveys of the caller's company: the answers to one question between two
     * days, by employee, region or macro region (main axis) and by option or value (cross axis),
     * summed or the last one.
     */
    private void report(StandInServer.Request request, JsonObject me) throws IOException {
        String start = request.param("startDate");
        String end = request.param("endDate");
        String questionId = request.param("questionId");
        String aggregation = request.param("aggregationType");
        String axis = request.param("mainAxis");
        String refusal = start == null ? "missingStartDate" : end == null ? "missingEndDate"
                : !isDate(start) ? "invalidStartDate" : !isDate(end) ? "invalidEndDate"
                : start.compareTo(end) > 0 ? "invalidDateRange"
                : questionId == null ? "missingQuestionId"
                : aggregation == null ? "missingAggregationType"
                : !aggregation.equals("SUM") && !aggregation.equals("LAST") ? "invalidAggregationType"
                : axis == null ? "missingMainAxis"
                : !java.util.Arrays.asList("REGION", "EMPLOYEE", "MACRO_REGION").contains(axis)
                        ? "invalidMainAxis" : null;
        if (refusal != null) {
            request.error(400, refusal, refusal);
            return;
        }
        JsonObject question = question(Long.parseLong(questionId));
        if (question == null) {
            request.error(409, "questionBelongsToOtherFormOrDoesNotExist", "No question " + questionId);
            return;
        }
        String type = StandInServer.str(question, "type");
        boolean numeric = java.util.Arrays.asList("INTEGER", "DECIMAL", "VALUE").contains(type);
        boolean options = java.util.Arrays.asList("MULTIPLE_CHOICE", "CHECKBOX", "DROPDOWN").contains(type);
        if (!numeric && !options) {
            request.error(409, "questionTypeConflict", "Answers of type " + type + " are not added up");
            return;
        }
        List<String> cross = new ArrayList<String>();
        List<Long> optionIds = new ArrayList<Long>();
        if (numeric) {
            cross.add(StandInServer.str(question, "title"));
        } else {
            for (JsonElement option : question.getAsJsonArray("formQuestionOptions")) {
                cross.add(StandInServer.str(option.getAsJsonObject(), "description"));
                optionIds.add(StandInServer.num(option.getAsJsonObject(), "id", -1));
            }
        }
        Map<String, double[]> rows = new LinkedHashMap<String, double[]>();
        long answers = 0;
        for (JsonElement element : mServer.array("surveys")) {
            JsonObject survey = element.getAsJsonObject();
            JsonObject employee = mServer.find("users", "employeeId", StandInServer.str(survey, "employeeId"));
            String day = day(StandInServer.str(survey, "answerTimestamp"));
            if (employee == null || !String.valueOf(StandInServer.str(me, "companyId")).equals(
                    StandInServer.str(employee, "companyId")) || day.compareTo(start) < 0
                    || day.compareTo(end) > 0 || !survey.has("surveyData")) {
                continue;
            }
            for (JsonElement data : survey.getAsJsonArray("surveyData")) {
                JsonObject answer = data.getAsJsonObject();
                if (!questionId.equals(StandInServer.str(answer, "formQuestionId"))) {
                    continue;
                }
                answers++;
                String key = axisName(axis, survey, employee);
                double[] row = rows.get(key);
                if (row == null || aggregation.equals("LAST")) {
                    row = new double[cross.size()];
                    rows.put(key, row);
                }
                if (numeric) {
                    row[0] += parse(StandInServer.str(answer, "answer"));
                } else if (answer.has("answerIds")) {
                    for (JsonElement chosen : answer.getAsJsonArray("answerIds")) {
                        int index = optionIds.indexOf(chosen.getAsLong());
                        if (index >= 0) {
                            row[index] += 1;
                        }
                    }
                }
            }
        }
        JsonObject report = new JsonObject();
        report.addProperty("numberOfAnswers", answers);
        JsonArray main = new JsonArray();
        JsonArray values = new JsonArray();
        for (Map.Entry<String, double[]> row : rows.entrySet()) {
            main.add(row.getKey());
            JsonArray line = new JsonArray();
            for (double value : row.getValue()) {
                line.add(value);
            }
            values.add(line);
        }
        JsonArray crossAxis = new JsonArray();
        for (String name : cross) {
            crossAxis.add(name);
        }
        report.add("mainAxis", main);
        report.add("crossAxis", crossAxis);
        report.add("values", values);
        request.json(200, report);
    }

    private String axisName(String axis, JsonObject survey, JsonObject employee) {
        if (axis.equals("EMPLOYEE")) {
            return StandInServer.str(employee, "name");
        }
        JsonObject pointOfSale = mServer.find("pointsOfSale", "id", StandInServer.str(survey, "pointOfSaleId"));
        String regionId = (pointOfSale != null) ? StandInServer.str(pointOfSale, "regionId")
                : StandInServer.str(employee, "regionId");
        JsonObject region = mServer.find("regions", "id", regionId);
        return (region == null) ? "-" : StandInServer.str(region, axis.equals("REGION") ? "name" : "macroRegion");
    }

    /** The employee's goals of a month (or year), with the points the surveys sent add up to. */
    private void goals(StandInServer.Request request, JsonObject me) throws IOException {
        String employeeId = request.param("employeeId");
        String year = request.param("year");
        String month = request.param("month");
        String from = (month == null) ? year + "-01-01" : String.format(Locale.US, "%s-%02d-01",
                year, Integer.parseInt(month));
        String to = (month == null) ? year + "-12-31" : String.format(Locale.US, "%s-%02d-31",
                year, Integer.parseInt(month));
        JsonArray answer = new JsonArray();
        for (JsonObject goal : mServer.findAll("goals", "employeeId", employeeId)) {
            if (!overlaps(StandInServer.str(goal, "startDate"), StandInServer.str(goal, "deadline"), from, to)) {
                continue;
            }
            JsonObject form = mServer.find("forms", "id", StandInServer.str(goal, "formId"));
            JsonObject question = question(StandInServer.num(goal, "questionId", -1));
            double points = 0;
            for (JsonObject survey : mServer.findAll("surveys", "employeeId", employeeId)) {
                String day = day(StandInServer.str(survey, "answerTimestamp"));
                if (!StandInServer.str(goal, "formId").equals(StandInServer.str(survey, "formId"))
                        || day.compareTo(StandInServer.str(goal, "startDate")) < 0
                        || day.compareTo(StandInServer.str(goal, "deadline")) > 0
                        || !survey.has("surveyData")) {
                    continue;
                }
                for (JsonElement data : survey.getAsJsonArray("surveyData")) {
                    if (StandInServer.str(goal, "questionId").equals(
                            StandInServer.str(data.getAsJsonObject(), "formQuestionId"))) {
                        points += parse(StandInServer.str(data.getAsJsonObject(), "answer"));
                    }
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("title", StandInServer.str(goal, "title"));
            item.addProperty("description", StandInServer.str(goal, "description"));
            item.addProperty("formId", StandInServer.num(goal, "formId", 0));
            item.addProperty("formName", StandInServer.str(form, "title"));
            item.addProperty("questionTitle", StandInServer.str(question, "title"));
            item.addProperty("currentPoints", (int) points);
            item.addProperty("objectivePoints", StandInServer.num(goal, "objectivePoints", 0));
            item.addProperty("startDate", StandInServer.str(goal, "startDate"));
            item.addProperty("deadline", StandInServer.str(goal, "deadline"));
            answer.add(item);
        }
        request.json(200, answer);
    }

    /** The company's points of sale whose name holds the text, a page (from 1) at a time. */
    private void pointsOfSale(StandInServer.Request request, String companyId) throws IOException {
        String name = request.param("name");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject pointOfSale : mServer.findAll("pointsOfSale", "companyId", companyId)) {
            if (name == null || StandInServer.str(pointOfSale, "name").toLowerCase(Locale.ROOT)
                    .contains(name.toLowerCase(Locale.ROOT))) {
                found.add(pointOfSale);
            }
        }
        int size = request.param("size") == null ? found.size() : Integer.parseInt(request.param("size"));
        int page = request.param("page") == null ? 1 : Integer.parseInt(request.param("page"));
        JsonArray values = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(found.size(), page * size); i++) {
            JsonObject pointOfSale = found.get(i).deepCopy();
            JsonObject region = mServer.find("regions", "id", StandInServer.str(pointOfSale, "regionId"));
            if (region != null) {
                JsonObject regionItem = new JsonObject();
                regionItem.addProperty("id", StandInServer.num(region, "id", 0));
                regionItem.addProperty("name", StandInServer.str(region, "name"));
                pointOfSale.add("region", regionItem);
            }
            values.add(pointOfSale);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("totalNumber", found.size());
        answer.add("values", values);
        request.json(200, answer);
    }

    // ---- dates ----

    private static boolean isDate(String text) {
        try {
            SimpleDateFormat format = StandInServer.format("yyyy-MM-dd");
            format.setLenient(false);
            format.parse(text);
            return text.length() == 10;
        } catch (ParseException e) {
            return false;
        }
    }

    private static String day(String timestamp) {
        return (timestamp == null || timestamp.length() < 10) ? "" : timestamp.substring(0, 10);
    }

    /** Day in [start, end] (yyyy-MM-dd; a missing bound is open). */
    private static boolean inRange(String day, String start, String end) {
        return overlaps(day, day, start, end);
    }

    private static boolean overlaps(String from, String to, String start, String end) {
        return (end == null || day(from).compareTo(day(end)) <= 0)
                && (start == null || day(to).compareTo(day(start)) >= 0);
    }

    /** The time of a day and "HH:mm[:ss]" in the zone. */
    private static long instant(String day, String time, TimeZone zone) {
        String text = day(day) + " " + (time == null ? "00:00" : time);
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(zone);
            format.setLenient(false);
            try {
                return format.parse(text).getTime();
            } catch (ParseException ignored) {
                // the other pattern
            }
        }
        return 0;
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number.replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
