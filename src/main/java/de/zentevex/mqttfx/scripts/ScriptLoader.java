package de.zentevex.mqttfx.scripts;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Reads script files and turns them into Script proxies using the graal.js engine.
 */
public class ScriptLoader {

    private static final String ENGINE_NAME = "graal.js";
    private static final String DEFAULT_SCRIPT_ROOT_PATH = ".";

    Path scriptRootPath;

    private ScriptEngine engine;

    @PostConstruct
    public void init() {
        // Relative paths given to load are resolved against the process working directory.
        // Absolute paths stay unchanged.
        scriptRootPath = Paths.get(DEFAULT_SCRIPT_ROOT_PATH);
        ScriptEngineManager manager = new ScriptEngineManager();
        // Look up the JavaScript engine used for all scripts
        engine = manager.getEngineByName(ENGINE_NAME);
    }

    public synchronized Script load(Path path, Map<String, Object> bindings) {
        String content = null;
        // Load script content.
        try {
            content = new String(Files.readAllBytes(scriptRootPath.resolve(path)), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot load script from '" + path + "'! ", ex);
        }
        Invocable invocable = (Invocable) engine;
        // Evaluate script content.
        try {
            // Create script specific bindings and add as the engine bindings.
            Bindings scriptBindings = engine.createBindings();
            // Every load replaces the engine-scope bindings, so globals from a script loaded
            // earlier are not visible in the next one.
            engine.setBindings(scriptBindings, ScriptContext.ENGINE_SCOPE);
            // Add GraalJS host access and host class lookup option.
            scriptBindings.put("polyglot.js.allowHostClassLookup", true);
            scriptBindings.put("polyglot.js.allowHostAccess", true);
            // Add script specific bindings.
            scriptBindings.putAll(bindings);
            // Evaluate script.
            engine.eval(content);
        } catch (ScriptException ex) {
            throw new IllegalStateException("Cannot evaluate script '" + path + "'! ", ex);
        }
        // The proxy is bound to the global object of the bindings set above; loads are synchronized,
        // as another load on the shared engine would set its own bindings in between.
        return invocable.getInterface(Script.class);
    }
}
