// Stand-in for the server API: a configuration kept as nested YAML maps, addressed by dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public abstract class FileConfiguration {

    private Map<String, Object> root = new LinkedHashMap<>();

    /** Replaces the contents with the file's; a missing file throws FileNotFoundException. */
    public void load(String file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new FileReader(file)) {
            Object data = new Yaml().load(reader);
            if (data != null && !(data instanceof Map)) {
                throw new InvalidConfigurationException(new YAMLException("Top level is not a map"));
            }
            root = data == null ? new LinkedHashMap<>() : (Map<String, Object>) data;
        } catch (YAMLException ex) {
            throw new InvalidConfigurationException(ex);
        }
    }

    public void save(String file) throws IOException {
        new File(file).getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = new FileWriter(file)) {
            new Yaml(options).dump(root, writer);
        }
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            // Keys are matched as SnakeYAML read them, so a key read as a number, such as 1:, is
            // not found by its text; Bukkit turns every key into a string.
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    public void set(String path, Object value) {
        Map<String, Object> map = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(map.get(keys[i]) instanceof Map)) {
                map.put(keys[i], new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) map.get(keys[i]);
        }
        // A null value is stored under the key, so the key stays in getKeys and is saved; Bukkit's
        // set removes the key instead.
        map.put(keys[keys.length - 1], value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    /** The top-level keys in the file's order; only the shallow form is offered. */
    public Set<String> getKeys(boolean deep) {
        return root.keySet();
    }
}
