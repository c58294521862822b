// Stand-in for the AWS DynamoDB service: GetItem, PutItem and UpdateItem (JSON 1.0) on 127.0.0.1, items in memory.
package com.jalbebex.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TableService {

    private final int mPort;
    private HttpServer mServer;
    /** Items per table, by their key attributes. */
    private final Map<String, Map<String, JsonObject>> mTables = new HashMap<>();
    /** Key attribute names per table, as the requests' keys name them. */
    private final Map<String, Set<String>> mKeyNames = new HashMap<>();

    /**
     * @param port the port to listen on, 0 for any free one
     */
    public TableService(int port) {
        mPort = port;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonObject request = new JsonParser().parse(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        int status = 200;
        JsonObject reply;
        try {
            reply = answer(target.substring(target.indexOf('.') + 1), request);
        } catch (Refusal refusal) {
            status = 400;
            reply = new JsonObject();
            reply.addProperty("__type", "com.amazonaws.dynamodb.v20120810#" + refusal.getMessage());
            reply.addProperty("message", refusal.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject answer(String operation, JsonObject request) throws Refusal {
        String tableName = request.get("TableName").getAsString();
        // GetItem and UpdateItem accept any table name here and create it empty, whereas DynamoDB
        // answers ResourceNotFoundException for a table that does not exist.
        Map<String, JsonObject> table = mTables.computeIfAbsent(tableName, name -> new HashMap<>());
        JsonObject reply = new JsonObject();
        if (operation.equals("GetItem")) {
            JsonObject item = table.get(keyOf(tableName, request.getAsJsonObject("Key"), true));
            if (item != null) {
                reply.add("Item", item);
            }
        } else if (operation.equals("PutItem")) {
            JsonObject item = request.getAsJsonObject("Item");
            String key = keyOf(tableName, item, false);
            check(table.get(key), request);
            table.put(key, item);
        } else if (operation.equals("UpdateItem")) {
            JsonObject key = request.getAsJsonObject("Key");
            String id = keyOf(tableName, key, true);
            JsonObject item = table.get(id);
            check(item, request);
            boolean exists = item != null;
            if (!exists) {
                item = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : key.entrySet()) {
                    item.add(entry.getKey(), entry.getValue());
                }
            }
            if (request.has("AttributeUpdates")) {
                for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("AttributeUpdates").entrySet()) {
                    JsonObject update = entry.getValue().getAsJsonObject();
                    String action = update.has("Action") ? update.get("Action").getAsString() : "PUT";
                    if (action.equals("PUT")) {
                        item.add(entry.getKey(), update.get("Value"));
                        exists = true;
                    } else if (action.equals("DELETE") && !update.has("Value")) {
                        item.remove(entry.getKey());
                    } else {
                        throw new Refusal("ValidationException");
                    }
                }
            }
            if (exists) {
                table.put(id, item);
                // Only ALL_NEW returns attributes here; DynamoDB also honors ALL_OLD, UPDATED_OLD
                // and UPDATED_NEW.
                if (request.has("ReturnValues") && request.get("ReturnValues").getAsString().equals("ALL_NEW")) {
                    reply.add("Attributes", item);
                }
            }
        } else {
            throw new Refusal("UnknownOperationException");
        }
        return reply;
    }

    /** The item's key in its table; a request's Key tells the table's key attribute names. */
    private String keyOf(String tableName, JsonObject attributes, boolean isKey) throws Refusal {
        if (isKey) {
            Set<String> names = new TreeSet<>();
            for (Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
                names.add(entry.getKey());
            }
            mKeyNames.put(tableName, names);
        }
        Set<String> names = mKeyNames.get(tableName);
        if (names == null) {
            throw new Refusal("ResourceNotFoundException");
        }
        StringBuilder key = new StringBuilder();
        for (String name : names) {
            key.append(name).append('=').append(attributes.get(name)).append(';');
        }
        return key.toString();
    }

    /** Refuses the request unless the item meets its Expected values (a Value, or Exists false). */
    private static void check(JsonObject item, JsonObject request) throws Refusal {
        if (!request.has("Expected")) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject("Expected").entrySet()) {
            JsonObject expected = entry.getValue().getAsJsonObject();
            JsonElement actual = item == null ? null : item.get(entry.getKey());
            // ComparisonOperator and AttributeValueList in Expected are ignored here, though
            // DynamoDB applies them.
            if (expected.has("Value") ? !expected.get("Value").equals(actual) : actual != null) {
                throw new Refusal("ConditionalCheckFailedException");
            }
        }
    }

    private static class Refusal extends Exception {
        Refusal(String type) {
            super(type);
        }
    }
}
