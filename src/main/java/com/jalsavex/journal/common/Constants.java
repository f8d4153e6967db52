/*
 * Shared predicates that recognise journal file names, both as plain strings and as paths.
 */
package com.jalsavex.journal.common;

import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class Constants {
    
    /**
     * The anchors force a whole-name match: "agent--42.journal" passes, while "agent--.journal"
     * fails because it has no digits.
     */
    public final static Predicate<String> JOURNAL_FILE_PATTERN = Pattern.compile("^(controller|agent)--\\d+\\.journal$").asPredicate();

    /**
     * Only the last path element is tested, so the directory holding the file does not affect the
     * result.
     */
    public final static Predicate<Path> JOURNAL_FILE_FILTER = file -> JOURNAL_FILE_PATTERN.test(file.getFileName().toString());

    
}
