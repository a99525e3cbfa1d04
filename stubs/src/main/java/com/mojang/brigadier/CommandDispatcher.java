// Stand-in for Brigadier's CommandDispatcher (Brigadier is not served here): holds the tree, parses a typed line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses {@code input} (no leading slash) against the tree as {@code source} may use it and runs the
     * command of the last node reached, with the parsed arguments.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = walk(root, reader, source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node != root && node.getCommand() != null) return node.getCommand();
            throw error("Unknown or incomplete command", reader, reader.getCursor());
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw error("Expected whitespace to end one argument, but found trailing data", reader, reader.getCursor());
            }
            reader.skip();
        }
        int start = reader.getCursor();
        int end = reader.getString().indexOf(' ', start);
        String word = reader.getString().substring(start, end < 0 ? reader.getTotalLength() : end);

        LiteralCommandNode<S> literal = node.getLiterals().get(word);
        // Brigadier takes only this literal once the word matches its name, and fails if the
        // source cannot use it. This stub instead goes on to try the argument nodes with the same
        // word.
        if (literal != null && literal.canUse(source)) {
            reader.setCursor(start + word.length());
            return walk(literal, reader, source, arguments);
        }

        CommandSyntaxException first = null;
        for (ArgumentCommandNode<S, ?> argument : node.getArguments()) {
            if (!argument.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> attempt = new LinkedHashMap<>(arguments);
            try {
                Object value = argument.getType().parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw error("Incorrect argument for command", reader, start);
                }
                attempt.put(argument.getName(), value);
                Command<S> command = walk(argument, reader, source, attempt);
                arguments.clear();
                arguments.putAll(attempt);
                return command;
            } catch (CommandSyntaxException e) {
                if (first == null) first = e;
            }
        }
        if (first != null) throw first;
        throw error("Unknown or incomplete command", reader, start);
    }

    private static CommandSyntaxException error(String text, StringReader reader, int cursor) {
        return new CommandSyntaxException(new LiteralMessage(text), reader.getString(), cursor);
    }
}
