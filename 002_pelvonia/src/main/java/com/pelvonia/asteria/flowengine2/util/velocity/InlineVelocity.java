/*
 * Compiles Velocity template text passed as a string through one shared engine. The static block
 * routes resource loading to InlineResourceLoader, silences logging and initializes the engine
 * once per class load. getTemplate registers the text under a fresh key, loads that key and then
 * removes the key.
 */
package com.pelvonia.asteria.flowengine2.util.velocity;

import com.pelvonia.asteria.util.uuid.UUID;

import java.io.ByteArrayInputStream;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;

public class InlineVelocity {
    private static final VelocityEngine engine = new VelocityEngine();

    static {
        engine.setProperty("resource.loader", "velocity");
        engine.setProperty("velocity.resource.loader.class",
                           "com.pelvonia.asteria.flowengine2.util.velocity.InlineResourceLoader");
        // The anonymous LogSystem drops every message, so no engine output reaches any log.
        engine.setProperty("runtime.log.logsystem", new LogSystem() {
            public void init(RuntimeServices rs) { }
            public void logVelocityMessage(int level, String message) { }
        });
        try {
            engine.init();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static Template getTemplate(String template) throws Exception {
        String key = new UUID().toString();
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(template.getBytes("utf-8"));
            InlineResourceLoader.addResource(key, is);
            return engine.getTemplate(key, "utf-8");
        }
        finally {
            // Sits in finally, so the key is removed even when parsing throws.
            InlineResourceLoader.removeResource(key);
        }
    }
}
