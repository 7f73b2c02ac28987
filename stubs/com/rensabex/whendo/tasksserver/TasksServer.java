// Stand-in for the Google Tasks service (API v1), for local runs and tests only. It keeps task lists
// and tasks in memory and answers, on this machine's loopback, the requests that data/GTaskAPIHelper
// makes through the Tasks client library: task lists list / get / insert / update / patch / delete,
// tasks list / get / insert / update / patch / move / delete, with etags, paging and `fields`
// partial responses. Any Authorization header is accepted. Point the client at it with
// Tasks.Builder.setRootUrl(rootUrl()).

package com.rensabex.whendo.tasksserver;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Runs an in-memory imitation of the Google Tasks service on a loopback HttpServer: handle parses
 * each request, route reads and changes the shared maps under the server's lock, and select trims
 * the answer to the `fields` selection. Unlike the real service, ids, etags and page tokens are
 * not opaque. List ids, task ids and etag numbers all come from the one counter mCounter, so ids
 * look like list1 or task2, and a page token is the index of the next item.
 */
public final class TasksServer {

    private static final long DAY = 86400000L;
    private static final long STEP = 1L << 32;          // gap between sibling positions
    private static final int DEFAULT_PAGE = 20;
    private static final int MAX_PAGE = 100;
    private static final JsonFactory JSON = new JsonFactory();
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static final class TaskListEntry {
        String id, title, etag;
        long updated;
        final Map<String, TaskEntry> tasks = new LinkedHashMap<>();
    }

    private static final class TaskEntry {
        String id, etag, title, notes, parent;
        Long due, completed;                           // millis; completed != null means status "completed"
        long updated, position;
        /**
         * hidden is never set true in this stub. In the real service, the clear request on a list
         * hides its completed tasks; here that request matches no route and is answered with 404.
         */
        boolean deleted, hidden;
    }

    /** An answer other than 2xx, sent with Google's JSON error body. */
    private static final class HttpError extends RuntimeException {
        final int code;
        final String reason, text;

        HttpError(int code, String reason, String text) {
            super(code + " " + text);
            this.code = code;
            this.reason = reason;
            this.text = text;
        }
    }

    private final HttpServer mServer;
    private final String mRootUrl;
    private final Map<String, TaskListEntry> mLists = new LinkedHashMap<>();
    private final String mEtagStamp = Long.toString(System.currentTimeMillis(), 36);
    private String mListsEtag;
    private long mCounter = 0;

    private TasksServer(HttpServer server) {
        mServer = server;
        mRootUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        mListsEtag = newEtag();
    }

    public static TasksServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        TasksServer server = new TasksServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public String rootUrl() {
        return mRootUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    // ---- direct access for tests: "a change made on the server" and assertions ----

    public synchronized String addList(String title) {
        return insertList(title).id;
    }

    public synchronized String addTask(String listId, String title, String notes, String parent, String previous) {
        Map<String, Object> body = new HashMap<>();
        body.put("title", title);
        body.put("notes", notes);
        return insertTask(list(listId), body, parent, previous).id;
    }

    /** A null argument leaves that part unchanged; completed true/false sets the status. */
    public synchronized void setTask(String listId, String taskId, String title, String notes, Boolean completed) {
        TaskListEntry list = list(listId);
        TaskEntry task = task(list, taskId);
        Map<String, Object> body = new HashMap<>();
        if (title != null) body.put("title", title);
        if (notes != null) body.put("notes", notes);
        if (completed != null) body.put("status", completed ? "completed" : "needsAction");
        writeTask(task, body, true);
        touch(list, task);
    }

    public synchronized void deleteTask(String listId, String taskId) {
        TaskListEntry list = list(listId);
        deleteTask(list, task(list, taskId));
    }

    /**
     * Every task of the list as the service renders it, deleted ones too, each parent before its
     * children in sibling order; notes, due, completed and parent are null and deleted and hidden
     * false where the service would leave them out.
     */
    public synchronized List<Map<String, Object>> tasks(String listId) {
        TaskListEntry list = list(listId);
        List<Map<String, Object>> result = new ArrayList<>();
        for (TaskEntry task : ordered(list)) {
            Map<String, Object> m = render(list, task);
            for (String name : new String[] {"notes", "due", "completed", "parent"}) m.putIfAbsent(name, null);
            m.put("deleted", task.deleted);
            m.put("hidden", task.hidden);
            result.add(m);
        }
        return result;
    }

    public synchronized List<Map<String, Object>> lists() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (TaskListEntry list : mLists.values()) result.add(render(list));
        return result;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object body;
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String rawPath = exchange.getRequestURI().getRawPath();
            if (!rawPath.startsWith("/tasks/v1/")) throw new HttpError(404, "notFound", "Not Found");
            List<String> path = new ArrayList<>();
            for (String s : rawPath.substring("/tasks/v1/".length()).split("/")) {
                path.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            }
            Map<String, Object> selection = fields(query.get("fields"));
            Map<String, Object> in = null;
            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
                in = readJson(exchange);
            }
            synchronized (this) {
                body = route(method, path, query, in);
            }
            if (body == null) code = 204;
            else body = select(body, selection);
        } catch (HttpError e) {
            code = e.code;
            body = error(e.code, e.reason, e.text);
        } catch (IOException e) {
            code = 400;
            body = error(400, "parseError", "Parse Error");
        } catch (RuntimeException e) {
            code = 500;
            body = error(500, "backendError", String.valueOf(e));
        }
        byte[] bytes = body == null ? null : toJson(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes == null ? -1 : bytes.length);
        if (bytes != null) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Returns the response resource, or null for an empty 204 answer. */
    private Object route(String method, List<String> path, Map<String, String> query, Map<String, Object> in) {
        int n = path.size();
        if (n >= 3 && path.get(0).equals("users") && path.get(1).equals("@me") && path.get(2).equals("lists")) {
            if (n == 3 && method.equals("GET")) {
                List<Object> items = new ArrayList<>();
                for (TaskListEntry list : mLists.values()) items.add(render(list));
                return page("tasks#taskLists", mListsEtag, items, query);
            }
            if (n == 3 && method.equals("POST")) return render(insertList(string(in, "title")));
            if (n == 4) {
                TaskListEntry list = list(path.get(3));
                switch (method) {
                    case "GET":
                        return render(list);
                    case "PUT":
                    case "PATCH":
                        if (method.equals("PUT") || in.containsKey("title")) list.title = orEmpty(string(in, "title"));
                        touch(list, null);
                        return render(list);
                    case "DELETE":
                        mLists.remove(list.id);
                        mListsEtag = newEtag();
                        return null;
                }
            }
        } else if (n >= 3 && path.get(0).equals("lists") && path.get(2).equals("tasks")) {
            TaskListEntry list = list(path.get(1));
            if (n == 3 && method.equals("GET")) return listTasks(list, query);
            if (n == 3 && method.equals("POST")) {
                return render(list, insertTask(list, in, query.get("parent"), query.get("previous")));
            }
            if (n == 4) {
                TaskEntry task = task(list, path.get(3));
                switch (method) {
                    case "GET":
                        return render(list, task);
                    case "PUT":
                    case "PATCH":
                        writeTask(task, in, method.equals("PATCH"));
                        touch(list, task);
                        return render(list, task);
                    case "DELETE":
                        deleteTask(list, task);
                        return null;
                }
            }
            if (n == 5 && path.get(4).equals("move") && method.equals("POST")) {
                TaskEntry task = task(list, path.get(3));
                place(list, task, query.get("parent"), query.get("previous"));
                touch(list, task);
                return render(list, task);
            }
        }
        throw new HttpError(404, "notFound", "Not Found");
    }

    // ---- task lists ----

    private TaskListEntry insertList(String title) {
        TaskListEntry list = new TaskListEntry();
        list.id = "list" + (++mCounter);
        list.title = orEmpty(title);
        mLists.put(list.id, list);
        touch(list, null);
        return list;
    }

    private TaskListEntry list(String id) {
        TaskListEntry list = mLists.get(id);
        if (list == null) throw new HttpError(404, "notFound", "Not Found");
        return list;
    }

    private Map<String, Object> render(TaskListEntry list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "tasks#taskList");
        m.put("id", list.id);
        m.put("etag", list.etag);
        m.put("title", list.title);
        m.put("updated", rfc3339(list.updated));
        m.put("selfLink", mRootUrl + "tasks/v1/users/@me/lists/" + list.id);
        return m;
    }

    /** A change to the list or to one of its tasks gives new etags up to the list collection. */
    private void touch(TaskListEntry list, TaskEntry task) {
        long now = System.currentTimeMillis();
        if (task != null) {
            task.etag = newEtag();
            task.updated = now;
        }
        list.etag = newEtag();
        list.updated = now;
        mListsEtag = newEtag();
    }

    private String newEtag() {
        return "\"" + mEtagStamp + "/" + (++mCounter) + "\"";
    }

    // ---- tasks ----

    private TaskEntry task(TaskListEntry list, String id) {
        TaskEntry task = list.tasks.get(id);
        if (task == null) throw new HttpError(404, "notFound", "Not Found");
        return task;
    }

    private TaskEntry insertTask(TaskListEntry list, Map<String, Object> body, String parent, String previous) {
        TaskEntry task = new TaskEntry();
        task.id = "task" + (++mCounter);
        writeTask(task, body, false);
        place(list, task, parent, previous);
        list.tasks.put(task.id, task);
        touch(list, task);
        return task;
    }

    /** PUT replaces title, notes, due and status; PATCH changes only the fields present. */
    private static void writeTask(TaskEntry task, Map<String, Object> body, boolean patch) {
        if (!patch || body.containsKey("title")) task.title = orEmpty(string(body, "title"));
        if (!patch || body.containsKey("notes")) task.notes = string(body, "notes");
        if (!patch || body.containsKey("due")) {
            Long due = time(string(body, "due"));
            task.due = due == null ? null : Math.floorDiv(due, DAY) * DAY;   // the date is kept, the time dropped
        }
        String status = string(body, "status");
        if (status != null && !status.equals("completed") && !status.equals("needsAction")) {
            throw new HttpError(400, "invalid", "Invalid Value");
        }
        boolean completed = patch && status == null ? task.completed != null : "completed".equals(status);
        Long when = time(string(body, "completed"));
        if (!completed) task.completed = null;
        else if (when != null) task.completed = when;
        else if (task.completed == null) task.completed = System.currentTimeMillis();
    }

    /** Marks the task and its subtasks deleted; they stay readable with deleted=true. */
    private void deleteTask(TaskListEntry list, TaskEntry task) {
        task.deleted = true;
        touch(list, task);
        for (TaskEntry child : list.tasks.values()) {
            if (task.id.equals(child.parent) && !child.deleted) deleteTask(list, child);
        }
    }

    /**
     * Puts the task under parent (null = top level), right after its sibling previous (null = first
     * among the siblings). Positions are spread out; when there is no room left the siblings are
     * numbered again.
     */
    private void place(TaskListEntry list, TaskEntry task, String parent, String previous) {
        if (parent != null) {
            for (String p = parent; p != null; p = list.tasks.get(p).parent) {
                if (!list.tasks.containsKey(p) || p.equals(task.id)) throw new HttpError(400, "invalid", "Invalid Value");
            }
        }
        TaskEntry prev = previous == null ? null : list.tasks.get(previous);
        if (previous != null && (prev == null || prev == task || !equal(prev.parent, parent))) {
            throw new HttpError(400, "invalid", "Invalid Value");
        }
        task.parent = parent;
        while (true) {
            List<TaskEntry> siblings = children(list, parent);
            siblings.remove(task);
            int i = prev == null ? 0 : siblings.indexOf(prev) + 1;
            long low = i == 0 ? 0 : siblings.get(i - 1).position;
            long high = i < siblings.size() ? siblings.get(i).position : low + 2 * STEP;
            if (high - low >= 2) {
                task.position = low + (high - low) / 2;
                return;
            }
            for (int k = 0; k < siblings.size(); k++) {
                siblings.get(k).position = (k + 1) * STEP;
                touch(list, siblings.get(k));
            }
        }
    }

    private static List<TaskEntry> children(TaskListEntry list, String parent) {
        List<TaskEntry> result = new ArrayList<>();
        for (TaskEntry task : list.tasks.values()) {
            if (equal(task.parent, parent)) result.add(task);
        }
        result.sort(Comparator.comparingLong(t -> t.position));
        return result;
    }

    /** Pre-order: each task, then its subtasks, siblings by position. */
    private static List<TaskEntry> ordered(TaskListEntry list) {
        List<TaskEntry> result = new ArrayList<>();
        List<TaskEntry> pending = children(list, null);
        while (!pending.isEmpty()) {
            TaskEntry task = pending.remove(0);
            result.add(task);
            pending.addAll(0, children(list, task.id));
        }
        return result;
    }

    /**
     * Only showDeleted, showHidden and showCompleted filter here. The real service also filters by
     * updatedMin, dueMin, dueMax, completedMin and completedMax; this stub ignores them and
     * returns every task that passes these three tests.
     */
    private Map<String, Object> listTasks(TaskListEntry list, Map<String, String> query) {
        boolean showDeleted = "true".equals(query.get("showDeleted"));
        boolean showHidden = "true".equals(query.get("showHidden"));
        boolean showCompleted = !"false".equals(query.get("showCompleted"));
        List<Object> items = new ArrayList<>();
        for (TaskEntry task : ordered(list)) {
            if ((task.deleted && !showDeleted) || (task.hidden && !showHidden)
                    || (task.completed != null && !showCompleted)) continue;
            items.add(render(list, task));
        }
        return page("tasks#tasks", list.etag, items, query);
    }

    private Map<String, Object> render(TaskListEntry list, TaskEntry task) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "tasks#task");
        m.put("id", task.id);
        m.put("etag", task.etag);
        m.put("title", task.title);
        m.put("updated", rfc3339(task.updated));
        m.put("selfLink", mRootUrl + "tasks/v1/lists/" + list.id + "/tasks/" + task.id);
        if (task.parent != null) m.put("parent", task.parent);
        m.put("position", position(task));
        if (task.notes != null) m.put("notes", task.notes);
        m.put("status", task.completed != null ? "completed" : "needsAction");
        if (task.due != null) m.put("due", rfc3339(task.due));
        if (task.completed != null) m.put("completed", rfc3339(task.completed));
        if (task.deleted) m.put("deleted", true);
        if (task.hidden) m.put("hidden", true);
        return m;
    }

    private static String position(TaskEntry task) {
        return String.format("%020d", task.position);
    }

    // ---- paging, fields, JSON ----

    private static Map<String, Object> page(String kind, String etag, List<Object> items, Map<String, String> query) {
        int max, from;
        try {
            max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : DEFAULT_PAGE;
            from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        } catch (NumberFormatException e) {
            throw new HttpError(400, "invalid", "Invalid Value");
        }
        if (max < 1 || from < 0) throw new HttpError(400, "invalid", "Invalid Value");
        max = Math.min(max, MAX_PAGE);
        from = Math.min(from, items.size());
        int to = Math.min(items.size(), from + max);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("etag", etag);
        // The token is the plain index of the first item of the next page. With maxResults 20 and
        // 45 items, the pages start at 0, 20 and 40, so tokens "20" and "40" are given out. The
        // real service gives an opaque token instead.
        if (to < items.size()) m.put("nextPageToken", String.valueOf(to));
        if (to > from) m.put("items", new ArrayList<>(items.subList(from, to)));
        return m;
    }

    /** Parses a fields selector such as "etag, nextPageToken, items(id, title)"; null selects everything. */
    private static Map<String, Object> fields(String selector) {
        if (selector == null || selector.trim().isEmpty()) return null;
        String s = selector.replaceAll("\\s", "");
        int[] at = {0};
        Map<String, Object> result = fields(s, at);
        if (at[0] != s.length()) throw new HttpError(400, "invalidParameter", "Invalid field selection " + selector);
        return result;
    }

    private static Map<String, Object> fields(String s, int[] at) {
        Map<String, Object> selection = new LinkedHashMap<>();
        while (at[0] < s.length() && s.charAt(at[0]) != ')') {
            int start = at[0];
            while (at[0] < s.length() && ",()".indexOf(s.charAt(at[0])) < 0) at[0]++;
            String name = s.substring(start, at[0]);
            Map<String, Object> sub = null;
            if (at[0] < s.length() && s.charAt(at[0]) == '(') {
                at[0]++;
                sub = fields(s, at);
                if (at[0] >= s.length()) throw new HttpError(400, "invalidParameter", "Invalid field selection");
                at[0]++;
            }
            selection.put(name, sub);
            if (at[0] < s.length() && s.charAt(at[0]) == ',') at[0]++;
        }
        return selection;
    }

    /** Keeps only the selected fields; a field selected without a sub-selection is kept whole. */
    @SuppressWarnings("unchecked")
    private static Object select(Object value, Map<String, Object> selection) {
        if (selection == null) return value;
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object item : (List<Object>) value) result.add(select(item, selection));
            return result;
        }
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : selection.entrySet()) {
                if (map.containsKey(e.getKey())) {
                    result.put(e.getKey(), select(map.get(e.getKey()), (Map<String, Object>) e.getValue()));
                }
            }
            return result;
        }
        return value;
    }

    private static Map<String, Object> error(int code, String reason, String message) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("domain", "global");
        detail.put("reason", reason);
        detail.put("message", message);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errors", Collections.singletonList(detail));
        error.put("code", code);
        error.put("message", message);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        return body;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            result.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    /**
     * Reads the top level of a JSON object body. A field sent as JSON null is kept with a null
     * value, so it can be told from an absent one; nested objects and arrays are skipped.
     */
    private static Map<String, Object> readJson(HttpExchange exchange) throws IOException {
        InputStream stream = exchange.getRequestBody();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.contains("gzip")) stream = new GZIPInputStream(stream);
        Map<String, Object> result = new HashMap<>();
        try (JsonParser parser = JSON.createParser(stream)) {
            JsonToken token = parser.nextToken();
            if (token == null) return result;
            if (token != JsonToken.START_OBJECT) throw new IOException("not an object");
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                JsonToken value = parser.nextToken();
                if (value == JsonToken.START_OBJECT || value == JsonToken.START_ARRAY) parser.skipChildren();
                else if (value == JsonToken.VALUE_NULL) result.put(name, null);
                else if (value.isBoolean()) result.put(name, parser.getBooleanValue());
                else result.put(name, parser.getText());
            }
        }
        return result;
    }

    private static byte[] toJson(Object value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator generator = JSON.createGenerator(out)) {
            write(generator, value);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void write(JsonGenerator generator, Object value) throws IOException {
        if (value instanceof Map) {
            generator.writeStartObject();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                generator.writeFieldName(e.getKey());
                write(generator, e.getValue());
            }
            generator.writeEndObject();
        } else if (value instanceof List) {
            generator.writeStartArray();
            for (Object item : (List<Object>) value) write(generator, item);
            generator.writeEndArray();
        } else if (value instanceof Boolean) {
            generator.writeBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            generator.writeNumber((Integer) value);
        } else if (value == null) {
            generator.writeNull();
        } else {
            generator.writeString(value.toString());
        }
    }

    // ---- small helpers ----

    private static String string(Map<String, Object> body, String name) {
        Object value = body == null ? null : body.get(name);
        return value == null ? null : value.toString();
    }

    private static String rfc3339(long millis) {
        return RFC3339.format(Instant.ofEpochMilli(millis));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Millis of an RFC 3339 date-time or date, or null for null. */
    private static Long time(String rfc3339) {
        if (rfc3339 == null) return null;
        try {
            if (rfc3339.length() == 10) return LocalDate.parse(rfc3339).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            return OffsetDateTime.parse(rfc3339).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new HttpError(400, "invalid", "Invalid Value");
        }
    }
}
