// Stand-in for Brigadier's CommandContext (Brigadier is not served here): the source and parsed arguments of one run.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Class<?> boxed = clazz;
        // Brigadier also boxes byte, short and char; this stub boxes only these five, so asking
        // for char.class throws.
        if (clazz == int.class) boxed = Integer.class;
        else if (clazz == long.class) boxed = Long.class;
        else if (clazz == double.class) boxed = Double.class;
        else if (clazz == float.class) boxed = Float.class;
        else if (clazz == boolean.class) boxed = Boolean.class;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz);
        }
        return (V) value;
    }
}
