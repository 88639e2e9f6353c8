// Stand-in for NeoForge's ModConfigSpec: typed config values with defaults, ranges, validators and comments.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = values; }

    public List<ConfigValue<?>> getValues() { return values; }

    /** Takes each value from the config, or its default when missing or invalid, and writes it back with its comment. */
    public void correct(CommentedConfig config) {
        for (ConfigValue<?> value : values) {
            value.load(config.get(value.path));
            config.set(value.path, value.get());
            config.setComment(value.path, value.comment);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }

        private List<String> path(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return full;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), comment, defaultValue, raw -> raw instanceof Boolean b ? b : null));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), comment, defaultValue,
                    raw -> raw instanceof Number n && n.longValue() >= min && n.longValue() <= max ? n.intValue() : null));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                                                                       Supplier<T> newElement, Predicate<Object> validator) {
            return add(new ConfigValue<List<? extends T>>(path(name), comment, defaultValue,
                    raw -> raw instanceof List<?> list ? (List<? extends T>) list.stream().filter(validator).toList() : null));
        }

        public ModConfigSpec build() { return new ModConfigSpec(values); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final Function<Object, T> check;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue, Function<Object, T> check) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.check = check;
            // Before any load, get() here returns the default; NeoForge's ConfigValue throws
            // IllegalStateException when read before its config is loaded.
            this.value = defaultValue;
        }

        public List<String> getPath() { return path; }

        @Override
        public T get() { return value; }

        private void load(Object raw) {
            T checked = raw == null ? null : check.apply(raw);
            value = checked != null ? checked : defaultValue;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, Integer defaultValue, Function<Object, Integer> check) {
            super(path, comment, defaultValue, check);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, Boolean defaultValue, Function<Object, Boolean> check) {
            super(path, comment, defaultValue, check);
        }
    }
}
