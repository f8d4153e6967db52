/*
 * Rewrites the journal files of one directory in place, as the options ask. It can renew a
 * certificate string, turn disrupted lost-process orders into failed ones, and strip agent,
 * workflow, order and cluster node problem lines. main parses the options, zips a backup unless
 * only checking, and then updateJournals runs updateJournal on each journal file and sums the
 * counts and found ids each call returns. updateJournal reads a file twice: the first pass only
 * collects ids and counts, and the second copies the file aside and writes back each line kept or
 * changed. Check mode stops after the first pass and only reports.
 */
package com.jalsavex.journal;

import com.jalsavex.journal.common.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class UpdateJournal {

    /**
     * Hands over to Options.usage with status 0 when any argument is exactly -h or --help. The
     * pattern must match the whole argument, so -hx or --helpme falls through to normal parsing.
     */
    private static Options getOptions(String[] args, boolean verbose) throws IOException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        if (Arrays.asList(args).stream().anyMatch(arg -> arg.matches("-(h|-help)"))) {
            Options.usage(0);
        }
        return new Options(verbose).readArgs(args);
    }

    /**
     * Adds up the nine-element results of updateJournal: six counts at indexes 0 to 5, then the
     * found agent, workflow and order id sets at 6 to 8. The totals live in AtomicInteger holders
     * because the lambda can only capture effectively final variables, so they serve as mutable
     * boxes.
     */
    private static void updateJournals(Options opts, String oldCert, String newCert) throws IOException {

        AtomicInteger allCertHits = new AtomicInteger(0);
        AtomicInteger allDisruptedHits = new AtomicInteger(0);
        AtomicInteger allAgentHits = new AtomicInteger(0);
        AtomicInteger allWorkflowHits = new AtomicInteger(0);
        AtomicInteger allOrderHits = new AtomicInteger(0);
        AtomicInteger allProblemHits = new AtomicInteger(0);
        Set<String> foundWorkflows = new HashSet<>();
        Set<String> foundAgentIds = new HashSet<>();
        Set<String> foundOrderIds = new HashSet<>();

        // Files.list keeps the directory open, so the stream is closed by try-with-resources.
        // Files are visited in the order the file system lists them, and subdirectories are not
        // entered.
        try (Stream<Path> journals = Files.list(opts.getJournalDir())) {
            journals.filter(Constants.JOURNAL_FILE_FILTER).forEach(journal -> {
                List<Object> hits = updateJournal(journal, oldCert, newCert, opts);
                allCertHits.addAndGet((int) hits.get(0));
                allDisruptedHits.addAndGet((int) hits.get(1));
                allAgentHits.addAndGet((int) hits.get(2));
                allWorkflowHits.addAndGet((int) hits.get(3));
                allOrderHits.addAndGet((int) hits.get(4));
                allProblemHits.addAndGet((int) hits.get(5));
                // The casts rely on the fixed order of the list updateJournal returns; reordering
                // either side breaks them with a ClassCastException.
                foundAgentIds.addAll((Collection<? extends String>) hits.get(6));
                foundWorkflows.addAll((Collection<? extends String>) hits.get(7));
                foundOrderIds.addAll((Collection<? extends String>) hits.get(8));
            });
        }

        System.out.printf("Summary for all journal files in %s:", opts.getJournalDir().toString());
        if (opts.isRemove()) {
            // Removal counts are raised only in the rewrite pass, which check mode skips, so here
            // only the found ids are shown.
            if (opts.isCheck()) {
                if (opts.isControllerScope() && opts.getAgentIds().isPresent()) {
                    System.out.printf("%n        agentIds found: %s", foundAgentIds.toString());
                }
                // Workflows are collected both for requested workflows and for workflows that run
                // on requested agents, hence the either-or test.
                if (opts.getWorkflows().isPresent() || opts.getAgentIds().isPresent()) {
                    System.out.printf("%n        workflows found: %s", foundWorkflows.toString());
                }
                System.out.printf("%n        orderIds found: %s", foundOrderIds.toString());

            } else {
                if (opts.isControllerScope() && opts.getAgentIds().isPresent()) {
                    System.out.printf("%n        agentIds found %d times: %s", allAgentHits.get(), foundAgentIds.toString());
                }
                if (opts.getWorkflows().isPresent() || opts.getAgentIds().isPresent()) {
                    System.out.printf("%n        workflows found %d times: %s", allWorkflowHits.get(), foundWorkflows.toString());
                }
                System.out.printf("%n        orderIds found %d times: %s", allOrderHits.get(), foundOrderIds.toString());
            }
        }
        if (opts.isUpdateCert()) {
            System.out.printf("%n        old certificate found %d times", allCertHits.get());
            System.out.printf("%n        disrupted orders found %d times", allDisruptedHits.get());
        }
        if (opts.isProblem()) {
            System.out.printf("%n        problems found %d times", allProblemHits.get());
        }
        System.out.println();
    }

    /**
     * Processes one journal and returns its counts and found id sets in the order updateJournals
     * reads them. An IOException is rethrown unchecked because the caller runs this inside a
     * forEach lambda, which cannot throw checked exceptions. It then ends the whole run through
     * main.
     */
    private static List<Object> updateJournal(Path journal, String oldCert, String newCert, Options opts) {

        try {

            AtomicInteger certHits = new AtomicInteger(0);
            AtomicInteger disruptedHits = new AtomicInteger(0);
            AtomicInteger agentHits = new AtomicInteger(0);
            AtomicInteger workflowHits = new AtomicInteger(0);
            AtomicInteger orderHits = new AtomicInteger(0);
            AtomicInteger problemHits = new AtomicInteger(0);

            // Absent options become empty sets, so the matching loops below do nothing for them.
            Set<String> agentIds = opts.getAgentIds().orElse(Collections.emptySet());
            Set<String> orderIds = opts.getOrderIds().orElse(Collections.emptySet());
            Set<String> workflows = opts.getWorkflows().orElse(Collections.emptySet());
            Set<String> foundWorkflows = new HashSet<>();
            Set<String> foundAgentIds = new HashSet<>();
            Set<String> foundOrderIds = new HashSet<>();

            System.out.printf("... processing %s", journal.toString());

            // First run to find out ids to be deleted:
            BufferedReader reader = Files.newBufferedReader(journal);
            // The first pass relies on line order. An agent must be found on an earlier line
            // before workflows on that agent are collected, and a workflow before its orders,
            // because each loop only consults the sets filled so far. A line that marks an agent
            // found is not also scanned for that agent's workflows, since the break ends the agent
            // loop.
            reader.lines().forEach(line -> {
                if (opts.isRemove()) {
                    if (opts.isControllerScope()) {
                        for (String agentId : agentIds) {
                            if (foundAgentIds.contains(agentId)) {
                                // Item-added lines carry the workflow as an embedded JSON string,
                                // so its quotes appear as \" in the line. Each \\\\\" in the Java
                                // literal becomes the regex \\" that matches a backslash followed
                                // by a quote.
                                if (line.matches(".*?\"TYPE\":\"(Versioned|Signed)ItemAdded\".*?\\\\\"TYPE\\\\\":\\\\\"Workflow\\\\\".*?\\\\\"agentPath\\\\\":\\\\\""
                                        + agentId + "\\\\\".*")) {
                                    // Takes the first escaped path value on the line as the
                                    // workflow name; the capture stops at the next escaped quote.
                                    foundWorkflows.add(line.replaceFirst(".*?\\\\\"path\\\\\":\\\\\"(.*?)\\\\\".*", "$1"));
                                    break;
                                }
                            } else {
                                if (line.matches(".*?\"TYPE\":\"AgentRefState\".*?\"path\":\"" + agentId + "\".*")) {
                                    foundAgentIds.add(agentId);
                                    break;
                                }
                                if (line.matches(".*?\"TYPE\":\"UnsignedSimpleItemAdded\".*?\"TYPE\":\"AgentRef\".*?\"path\":\"" + agentId + "\".*")) {
                                    foundAgentIds.add(agentId);
                                    break;
                                }
                            }
                        }
                    }
                    // Requested workflows that are already found are skipped, and the first
                    // matching workflow ends the loop for this line.
                    for (String workflow : workflows) {
                        if (foundWorkflows.contains(workflow)) {
                            continue;
                        }
                        if (line.matches(".*?\"TYPE\":\"(Versioned|Signed)ItemAdded\".*?\\\\\"TYPE\\\\\":\\\\\"Workflow\\\\\".*?\\\\\"path\\\\\":\\\\\"" + workflow
                                + "\\\\\".*")) {
                            foundWorkflows.add(line.replaceFirst(".*?\\\\\"path\\\\\":\\\\\"(.*?)\\\\\".*", "$1"));
                            break;
                        }
                        // Workflow control lines are plain JSON, so the path is taken from the
                        // first unescaped "path" value.
                        if (line.matches(".*?\"TYPE\":\"Workflow(Path)?Control\".*?\"path\":\"" + workflow + "\".*")) {
                            foundWorkflows.add(line.replaceFirst(".*?\"path\":\"(.*?)\".*", "$1"));
                            break;
                        }
                    }
                    // Orders are tied to a workflow by the path in workflowId. The captured id is
                    // the first Key, key or id value on the line.
                    for (String workflow : foundWorkflows) {
                        if (line.matches(".*?\"TYPE\":\"Order(Added)?\".*?\"workflowId\":\\{\"path\":\"" + workflow + "\".*")) {
                            foundOrderIds.add(line.replaceFirst(".*?\"(?:Key|key|id)\":\"(.*?)\".*", "$1"));
                        }
                    }
                    for (String orderId : orderIds) {
                        // A requested id also catches ids that extend it with a | suffix. For
                        // orderId o1, both "id":"o1" and "id":"o1|b" match, and the full captured
                        // value is stored, so o1|b becomes its own entry.
                        if (line.matches(".*?\"TYPE\":\"Order.*") && line.matches(
                                ".*?\"(?:Key|key|id)\":\"" + orderId + "(\\|.*?)?\".*")) {
                            foundOrderIds.add(line.replaceFirst(".*?\"(?:Key|key|id)\":\"(.*?)\".*", "$1"));
                        }
                    }
                }
                // The two tests exclude each other per line: a line holding the old certificate
                // counts only as a certificate hit, even if it is also a lost-process disruption.
                // The rewrite pass uses the same order, so counts and changes agree.
                if (opts.isUpdateCert()) {
                    if (line.contains(oldCert)) {
                        certHits.incrementAndGet();
                    } else if (opts.isControllerScope() && line.contains("\"TYPE\":\"Disrupted\"") && line.contains("\"TYPE\":\"ProcessLost\"")) {
                        disruptedHits.incrementAndGet();
                    }
                }
                // Problem lines are counted whenever the problem option is set, but the rewrite
                // drops them only when removal is set as well.
                if (opts.isProblem() && line.contains("\"clusterNodeProblems\"")) {
                    problemHits.incrementAndGet();
                }
            });
            reader.close();

            // A file with no certificate, disruption or problem hit and no found ids sums to zero
            // and is left untouched.
            if (!opts.isCheck() && certHits.get() + disruptedHits.get() + problemHits.get() + foundAgentIds.size() + foundWorkflows.size() + foundOrderIds
                    .size() != 0) {
                // The original is copied, with its attributes, to a tmp- sibling and then reopened
                // for writing, which truncates it; every line is read back from the copy. The copy
                // is deleted only after both streams close, so a failure midway leaves it beside
                // the partly written journal.
                Path tmpJournal = journal.resolveSibling("tmp-" + journal.getFileName().toString());
                Files.copy(journal, tmpJournal, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                BufferedWriter writer = Files.newBufferedWriter(journal);
                BufferedReader tmpReader = Files.newBufferedReader(tmpJournal);
                String line;
                int num = 0;
                // Holds back a TRANSACTION marker until the next line that is written. Example:
                // TRANSACTION, a removed order line, COMMIT writes nothing at all, while
                // TRANSACTION, a kept line, COMMIT writes all three lines.
                boolean lastLineIsTransaction = false;
                while ((line = tmpReader.readLine()) != null) {
                    boolean updated = false;
                    boolean removed = false;

                    // matches needs the whole line to be exactly the quoted word, so a marker with
                    // extra text is handled as an ordinary line.
                    if (line.matches("\"TRANSACTION\"")) {
                        lastLineIsTransaction = true;
                        continue;
                    }
                    // A COMMIT after written lines finds the flag already cleared and is copied
                    // like any other line.
                    if (line.matches("\"COMMIT\"") && lastLineIsTransaction) {
                        lastLineIsTransaction = false;
                        continue;
                    }
                    if (opts.isUpdateCert()) {
                        if (line.contains(oldCert)) {
                            if (lastLineIsTransaction) {
                                writer.write("\"TRANSACTION\"\n");
                                lastLineIsTransaction = false;
                            }
                            // Every occurrence of the old certificate on the line is replaced, not
                            // only the first.
                            writer.write(line.replace(oldCert, newCert) + "\n");
                            updated = true;
                        } else if (opts.isControllerScope() && line.contains("\"TYPE\":\"Disrupted\"") && line.contains("\"TYPE\":\"ProcessLost\"")) {
                            if (lastLineIsTransaction) {
                                writer.write("\"TRANSACTION\"\n");
                                lastLineIsTransaction = false;
                            }
                            // Only the Disrupted type tag becomes Failed; the ProcessLost part of
                            // the line is kept.
                            writer.write(line.replace("\"TYPE\":\"Disrupted\"", "\"TYPE\":\"Failed\"") + "\n");
                            updated = true;
                        }
                    }
                    // Removal tests also run on a line already written in updated form. The line
                    // is then still written only once, because either flag suppresses the plain
                    // copy below.
                    if (opts.isRemove()) {
                        for (String orderId : foundOrderIds) {
                            // Unlike the first pass, this needs an exact id match, with no "|"
                            // child suffix. Found child ids hold a "|", so the id is quoted.
                            if (line.matches(".*?\"(?:Key|key|id)\":\"" + Pattern.quote(orderId) + "\".*")) {
                                orderHits.incrementAndGet();
                                removed = true;
                                break;
                            }
                        }
                        // The contains check is a cheap prefilter. A name that merely appears
                        // elsewhere on the line passes it, and the patterns then decide.
                        for (String workflow : foundWorkflows) {
                            if (!line.contains(workflow)) {
                                continue;
                            }
                            // Matches keys that hold the workflow name between a colon and a ~, so
                            // every key of that shape goes, whatever follows the ~.
                            if (line.matches(".*?\"(?:Key|key)\":\"Workflow.*?:" + workflow + "~.*")) {
                                workflowHits.incrementAndGet();
                                removed = true;
                                break;
                            }
                            if (line.matches(".*?\"TYPE\":\"Workflow.*?\".*?\"path\":\"" + workflow + "\".*")) {
                                workflowHits.incrementAndGet();
                                removed = true;
                                break;
                            }
                            // Same test as the one above, for the escaped JSON embedded in
                            // item-added lines.
                            if (line.matches(".*?\\\\\"TYPE\\\\\":\\\\\"Workflow.*?\\\\\".*?\\\\\"path\\\\\":\\\\\"" + workflow + "\\\\\".*")) {
                                workflowHits.incrementAndGet();
                                removed = true;
                                break;
                            }
                        }
                        // Agents are removed only in controller scope, which is the only scope in
                        // which the first pass finds them.
                        if (opts.isControllerScope()) {
                            for (String agentId : foundAgentIds) {
                                if (line.contains(agentId)) {
                                    // Four line shapes belong to an agent: an Agent: or Subagent:
                                    // key, a bare key on an Agent or Subagent typed line, an
                                    // AgentRefState path, or an unsigned simple Agent or Subagent
                                    // item whose agentPath or path is the id. The first match ends
                                    // the loop.
                                    if (line.matches(".*?\"(?:Key|key)\":\"(?:Agent|Subagent):" + agentId + "\".*")) {
                                        agentHits.incrementAndGet();
                                        removed = true;
                                        break;
                                    }
                                    if (line.matches(".*?\"(?:Key|key)\":\"" + agentId + "\".*") && line.matches(".*\"TYPE\":\"(?:Agent|Subagent).*")) {
                                        agentHits.incrementAndGet();
                                        removed = true;
                                        break;
                                    }
                                    if (line.matches(".*?\"TYPE\":\"AgentRefState\".*?\"path\":\"" + agentId + "\".*")) {
                                        agentHits.incrementAndGet();
                                        removed = true;
                                        break;
                                    }
                                    if (line.matches(
                                            ".*?\"TYPE\":\"UnsignedSimpleItem.*?\".*?\"TYPE\":\"(?:Agent|Subagent).*?\".*?\"(?:agentPath|path)\":\"" + agentId
                                                    + "\".*")) {
                                        agentHits.incrementAndGet();
                                        removed = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (opts.isProblem() && line.contains("\"clusterNodeProblems\"")) {
                            removed = true;
                        }
                    }
                    // Any held TRANSACTION marker is written first, so it stays directly above the
                    // first line kept from its transaction.
                    if (!updated && !removed) {
                        if (lastLineIsTransaction) {
                            writer.write("\"TRANSACTION\"\n");
                            lastLineIsTransaction = false;
                        }
                        writer.write(line + "\n");
                    }
                    // Prints a progress dot every 100,000 lines. TRANSACTION and COMMIT lines
                    // skipped by continue are not counted.
                    if (++num % 100_000 == 0) {
                        System.out.print(".");
                    }

                }
                tmpReader.close();
                writer.close();
                Files.deleteIfExists(tmpJournal);
                System.out.print(" -> replacement done");
            }

            if (opts.isRemove()) {
                if (opts.isCheck()) {
                    if (opts.isControllerScope() && opts.getAgentIds().isPresent()) {
                        System.out.printf("%n        agentIds found: %s", foundAgentIds.toString());
                    }
                    if (opts.getWorkflows().isPresent() || opts.getAgentIds().isPresent()) {
                        System.out.printf("%n        workflows found: %s", foundWorkflows.toString());
                    }
                    System.out.printf("%n        orderIds found: %s", foundOrderIds.toString());
                } else {
                    if (opts.isControllerScope() && opts.getAgentIds().isPresent()) {
                        System.out.printf("%n        agentIds found %d times: %s", agentHits.get(), foundAgentIds.toString());
                    }
                    if (opts.getWorkflows().isPresent() || opts.getAgentIds().isPresent()) {
                        System.out.printf("%n        workflows found %d times: %s", workflowHits.get(), foundWorkflows.toString());
                    }
                    System.out.printf("%n        orderIds found %d times: %s", orderHits.get(), foundOrderIds.toString());
                }
            }
            if (opts.isUpdateCert()) {
                System.out.printf("%n        old certificate found %d times", certHits.get());
                System.out.printf("%n        disrupted orders found %d times", disruptedHits.get());
            }
            if (opts.isProblem()) {
                System.out.printf("%n        problems found %d times", problemHits.get());
            }
            System.out.println("");
            return Arrays.asList(certHits.get(), disruptedHits.get(), agentHits.get(), workflowHits.get(), orderHits.get(), problemHits.get(), foundAgentIds,
                    foundWorkflows, foundOrderIds);

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Certificates arrive as the strings Options renders them to, and lines are matched and
     * replaced against these texts literally.
     */
    private static void process(Options opts) throws IOException {
        updateJournals(opts, opts.getOldCertToString(), opts.getNewCertToString());
    }

    public static void main(String[] args) {
        try {
            // Boolean.getBoolean is true only when the system property js7.verbose equals true,
            // ignoring case.
            boolean verbose = Boolean.getBoolean("js7.verbose");
            System.setProperty("file.encoding", "UTF-8");
            Options options = getOptions(args, verbose);
            // The backup is taken before any journal is rewritten and holds only files that pass
            // the journal filter.
            if (!options.isCheck()) {
                // backup all controller or agent journal files
                ZipDirectory.zip(options.getJournalDir(), options.isControllerScope(), options.getBackupDir(), Optional.of(Constants.JOURNAL_FILE_FILTER));
            }
            process(options);
            // Exits with status 0 on success and with 1 after printing the stack trace of any
            // Throwable, errors included.
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }
}
