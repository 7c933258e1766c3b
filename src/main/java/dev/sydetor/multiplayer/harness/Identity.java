/*
 * Gets a bearer token for one named installation on a backend. If a cached token file exists, its
 * token is read back. Otherwise a random install key is registered over HTTP and the returned
 * token is written to that file. Instances are fixed label and token pairs, and `of` builds one
 * without touching disk or network.
 */
package dev.sydetor.multiplayer.harness;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.sydetor.protocol.v1.ProtocolV1;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Installation identity used by the harness. It is registered once per backend host and label and cached
 * in identity-&lt;host&gt;-&lt;label&gt;.json, so repeated runs reuse the same token instead of registering
 * a fresh installation each time.
 */
final class Identity {
    final String label;
    final String token;

    private Identity(String label, String token) {
        this.label = label;
        this.token = token;
    }

    /**
     * Builds an identity from a token as given, with no cache lookup and no registration, so any
     * token string can be supplied directly.
     */
    static Identity of(String label, String token) {
        return new Identity(label, token);
    }

    static Identity obtain(URI backend, Path home, String label) throws Exception {
        // The file name joins host and label, so one label used against two backends gets two
        // files. For example, host h and label A give identity-h-A.json.
        Path file = home.resolve("identity-" + backend.getHost() + "-" + label + ".json");
        if (Files.exists(file)) {
            JsonObject stored = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            return new Identity(label, stored.get("token").getAsString());
        }
        // 32 random bytes in URL-safe Base64 without padding give a 43-character install key.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        String installKey = Base64.getUrlEncoder().withoutPadding().encodeToString(key);

        JsonObject body = new JsonObject();
        body.addProperty("protocolVersion", ProtocolV1.VERSION);
        body.addProperty("clientVersion", "mp-harness");
        body.addProperty("installKey", installKey);
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        backend.resolve("/v1/installations/register"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        // Only 201 counts as success. Any other status, 200 included, aborts before anything is
        // written to disk.
        if (response.statusCode() != 201) {
            throw new IllegalStateException("Registration failed with HTTP " + response.statusCode());
        }
        String token = JsonParser.parseString(response.body()).getAsJsonObject().get("token").getAsString();
        // The directory is created only after a successful registration, so a failed registration
        // writes nothing to disk.
        Files.createDirectories(home);
        JsonObject stored = new JsonObject();
        stored.addProperty("token", token);
        Files.writeString(file, stored.toString());
        // Limits the token file to its owner. File systems without POSIX attributes throw here;
        // the exception is swallowed and the file keeps its default permissions.
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ignored) {
        }
        return new Identity(label, token);
    }
}
