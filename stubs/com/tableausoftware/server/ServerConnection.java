/*
 * Stand-in for the legacy Tableau Extract / Server SDK (com.tableausoftware.*), native libraries
 * that no registry serves. Only the members the tree calls are present. Extracts are kept as
 * plain text files (standin.tableau.ExtractFile) that tests read back; the server connection
 * publishes through the Tableau Server REST API at the host it is given.
 */
package com.tableausoftware.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tableausoftware.TableauException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * A session on a Tableau Server for publishing extracts, through the server's REST API
 * (auth/signin, sites/{site}/projects, sites/{site}/datasources, auth/signout).
 */
public class ServerConnection implements AutoCloseable {
    private static final String API = "/api/3.4/";

    private final HttpClient client = HttpClient.newHttpClient();
    private String base;
    private String token;
    private String siteId;

    public ServerConnection() throws TableauException {
    }

    /** Signs in to the server at host (its URL) with a user, on the site with that content URL ("" the default site). */
    public void connect(String host, String username, String password, String siteID) throws TableauException {
        base = host.replaceFirst("/+$", "");
        JsonObject site = new JsonObject();
        site.addProperty("contentUrl", siteID == null ? "" : siteID);
        JsonObject credentials = new JsonObject();
        credentials.addProperty("name", username);
        credentials.addProperty("password", password);
        credentials.add("site", site);
        JsonObject body = new JsonObject();
        body.add("credentials", credentials);
        JsonObject answer = send(HttpRequest.newBuilder(uri("auth/signin")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        JsonObject c = answer.getAsJsonObject("credentials");
        token = c.get("token").getAsString();
        siteId = c.getAsJsonObject("site").get("id").getAsString();
    }

    /** Publishes the extract file as a data source of the project with that name. */
    public void publishExtract(String path, String projectName, String datasourceName, boolean overwrite)
            throws TableauException {
        if (token == null) {
            throw new TableauException("Not connected");
        }
        String projectId = null;
        JsonObject projects = send(authorized("sites/" + siteId + "/projects?pageSize=1000&pageNumber=1").GET());
        for (JsonElement p : projects.getAsJsonObject("projects").getAsJsonArray("project")) {
            if (p.getAsJsonObject().get("name").getAsString().equals(projectName)) {
                projectId = p.getAsJsonObject().get("id").getAsString();
            }
        }
        if (projectId == null) {
            throw new TableauException("Project not found: " + projectName);
        }
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new TableauException("Cannot read " + path + ": " + e.getMessage());
        }
        JsonObject project = new JsonObject();
        project.addProperty("id", projectId);
        JsonObject datasource = new JsonObject();
        datasource.addProperty("name", datasourceName);
        datasource.add("project", project);
        JsonObject payload = new JsonObject();
        payload.add("datasource", datasource);
        String boundary = UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String fileName = Paths.get(path).getFileName().toString().replace("\"", "");
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: name=\"request_payload\"\r\n"
                + "Content-Type: application/json\r\n\r\n" + payload + "\r\n--" + boundary + "\r\n"
                + "Content-Disposition: name=\"tableau_datasource\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(data);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        send(authorized("sites/" + siteId + "/datasources?datasourceType=tde&overwrite=" + overwrite)
                .header("Content-Type", "multipart/mixed; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    }

    public void disconnect() throws TableauException {
        if (token != null) {
            send(authorized("auth/signout").POST(HttpRequest.BodyPublishers.noBody()));
            token = null;
        }
    }

    @Override
    public void close() {
        token = null;
    }

    private URI uri(String path) {
        return URI.create(base + API + path);
    }

    private HttpRequest.Builder authorized(String path) {
        return HttpRequest.newBuilder(uri(path)).header("X-Tableau-Auth", token).header("Accept", "application/json");
    }

    /** Sends the request; an error answer becomes a TableauException with the server's error. */
    private JsonObject send(HttpRequest.Builder request) throws TableauException {
        HttpResponse<String> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new TableauException("Cannot reach " + base + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TableauException("Interrupted");
        }
        JsonObject json = response.body().isEmpty() ? new JsonObject() : JsonParser.parseString(response.body()).getAsJsonObject();
        if (response.statusCode() >= 400) {
            JsonObject error = json.getAsJsonObject("error");
            throw new TableauException(error == null ? "HTTP " + response.statusCode()
                    : error.get("code").getAsString() + ": " + error.get("summary").getAsString() + ": " + error.get("detail").getAsString());
        }
        return json;
    }
}
