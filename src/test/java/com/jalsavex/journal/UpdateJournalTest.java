/*
 * Tests the journal update tool end to end, launching it in a separate Java process for each case
 * and checking its exit code, its printed output, the journal lines it rewrites and any zip
 * backups it leaves. Each test writes small journal files into a fresh temporary directory before
 * running. runOn adds the controller id and journal directory options, run adds no JVM options,
 * and runWith builds and starts the command. journal writes lines with ' turned into " and lines
 * reads them back the other way, so tests can state expected JSON with single quotes.
 */
package com.jalsavex.journal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program in a child JVM, as its users do, since it ends with System.exit. Journal lines
 * are written with ' in place of ", so \' stands for an escaped quote inside a JSON string.
 */
class UpdateJournalTest {

    /**
     * Meta-state line for controller id "ctrl", the id runOn always passes, so the tool takes the
     * journal as matching; the invalid-options test passes "other" to get the mismatch error.
     */
    private static final String META = "{'TYPE':'ControllerMetaState','controllerId':'ctrl'}";

    /**
     * JUnit injects a new directory for each test; when no backup directory is given, tests look
     * here, beside journalDir, for the backup zip.
     */
    @TempDir
    Path tmp;
    Path journalDir;

    @BeforeEach
    void createJournalDir() throws IOException {
        // createDirectory fails if the path exists, so the new @TempDir each test gets also
        // guarantees an empty journal directory.
        journalDir = Files.createDirectory(tmp.resolve("journal"));
    }

    /**
     * Exit code and the child's output, with stderr already merged into stdout.
     */
    private static final class Result {
        final int exitCode;
        final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private Result run(String... args) throws Exception {
        return runWith(List.of(), args);
    }

    /**
     * Uses the java binary and class path of the JVM running the tests, so the child loads the
     * same compiled classes; jvmOptions go before -cp so the child JVM reads them instead of
     * passing them to the program as arguments.
     */
    private Result runWith(List<String> jvmOptions, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), UpdateJournal.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading the output to its end before waitFor keeps the child from blocking on a full
        // output pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    private Result runOn(String... args) throws Exception {
        // Fixed options come first and the test's own arguments follow, so tests only name the
        // switches they exercise.
        List<String> all = new ArrayList<>(List.of("--controller-id=ctrl", "--journal-dir=" + journalDir));
        all.addAll(Arrays.asList(args));
        return run(all.toArray(new String[0]));
    }

    private Path journal(String name, String... lines) throws IOException {
        // Only the quote character changes, so a backslash stays; the Java literal \\' becomes \"
        // in the file, an escaped quote inside a JSON string. Every line, the last included, ends
        // with a newline.
        String text = Arrays.stream(lines).map(line -> line.replace('\'', '"') + "\n").collect(Collectors.joining());
        return Files.writeString(journalDir.resolve(name), text);
    }

    private static List<String> lines(Path journal) throws IOException {
        // The reverse mapping turns \" back into \', so lines compare equal to the strings tests
        // passed to journal.
        return Files.readAllLines(journal).stream().map(line -> line.replace('"', '\'')).collect(Collectors.toList());
    }

    private List<Path> zips(Path dir) throws IOException {
        // Lists only the direct children of dir, not subdirectories.
        return Files.list(dir).filter(p -> p.toString().endsWith(".zip")).collect(Collectors.toList());
    }

    /**
     * Joins the lines with a two-character backslash-n rather than a newline and adds none at the
     * end, so the PEM text matches a multi-line value escaped inside a JSON string.
     */
    private static String resource(String name) {
        return new BufferedReader(new InputStreamReader(UpdateJournal.class.getResourceAsStream(name), StandardCharsets.UTF_8)).lines()
                .collect(Collectors.joining("\\n"));
    }

    @Test
    void helpPrintsUsage() throws Exception {
        Result result = run("--help");
        assertEquals(0, result.exitCode);
        // startsWith requires the usage line to be the first thing printed.
        assertTrue(result.output.startsWith("Usage: java -jar update-journal.jar [options] [switches]"), result.output);
    }

    @Test
    void invalidOptionsPrintMessageAndUsage() throws Exception {
        journal("controller--0.journal", META, "{'TYPE':'Order','id':'o1','workflowId':{'path':'w1'}}");
        Path emptyDir = Files.createDirectory(tmp.resolve("empty"));
        // In each row the first element is the expected message fragment and the rest are
        // arguments: missing controller id, journal dir pointing at a file, no switch, mismatched
        // controller id, empty directory, remove with no target, and an old certificate that is a
        // directory.
        String[][] cases = {
            {"Missing option: --controller-id", "--journal-dir=" + journalDir, "-r", "--order-id=o1"},
            {"isn't a directory", "--controller-id=ctrl", "--journal-dir=" + journalDir.resolve("controller--0.journal"), "-r", "--order-id=o1"},
            {"One of the switches --remove or --update-cert", "--controller-id=ctrl", "--journal-dir=" + journalDir, "--order-id=o1"},
            {"Controller journal does not match the Controller ID: --controller-id=other", "--controller-id=other", "--journal-dir=" + journalDir, "-r",
                "--order-id=o1"},
            {"doesn't contains journal files", "--controller-id=ctrl", "--journal-dir=" + emptyDir, "-r", "--order-id=o1"},
            {"One of the options --agent-id, --order-id, --workflow or the switch --problem", "--controller-id=ctrl", "--journal-dir=" + journalDir, "-r"},
            {"isn't a file", "--controller-id=ctrl", "--journal-dir=" + journalDir, "-u", "--old-cert=" + emptyDir}};
        for (String[] c : cases) {
            Result result = run(Arrays.copyOfRange(c, 1, c.length));
            // Invalid options end with exit code 2, and the usage text is printed along with the
            // message.
            assertEquals(2, result.exitCode, result.output);
            assertTrue(result.output.contains(c[0]) && result.output.contains("Usage: "), result.output);
        }
        // Checked after all cases: none of the rejected runs left a backup zip.
        assertEquals(List.of(), zips(tmp));
    }

    @Test
    void backupZipsOnlyJournalFilesIntoBackupDir() throws Exception {
        // notes.txt sits beside the journal so the test can show that only journal files go into
        // the zip.
        journal("controller--0.journal", META, "{'TYPE':'Order','id':'o1','workflowId':{'path':'w1'}}");
        Files.writeString(journalDir.resolve("notes.txt"), "not a journal");
        Path backupDir = Files.createDirectory(tmp.resolve("backup"));
        Result result = runOn("--backup-dir=" + backupDir, "-r", "--order-id=o1");
        assertEquals(0, result.exitCode, result.output);
        assertEquals(List.of(), zips(tmp));
        List<Path> zips = zips(backupDir);
        assertEquals(1, zips.size());
        assertTrue(zips.get(0).getFileName().toString().matches("update-journal\\.controller\\..*\\.zip"), zips.toString());
        try (ZipFile zip = new ZipFile(zips.get(0).toFile())) {
            // The zip holds a "journal/" directory entry plus the one journal file; notes.txt is
            // left out.
            assertEquals(List.of("journal/", "journal/controller--0.journal"), zip.stream().map(e -> e.getName()).sorted().collect(Collectors.toList()));
            // the backup holds the journal as it was before the order was removed
            assertTrue(new String(zip.getInputStream(zip.getEntry("journal/controller--0.journal")).readAllBytes(), StandardCharsets.UTF_8)
                    .contains("\"id\":\"o1\""));
        }
    }

    @Test
    void removeAgentWithItsWorkflowsAndOrders() throws Exception {
        // Workflows name their agent inside the signed string. a1 appears twice, in its
        // AgentRefState and in the event keyed "Agent:a1", so removing it also drops w1 and,
        // through w1, order o1; of eight lines four remain.
        Path journal = journal("controller--0.journal", META,
                "{'TYPE':'AgentRefState','agentRef':{'path':'a1'}}",
                "{'TYPE':'AgentRefState','agentRef':{'path':'a2'}}",
                "{'TYPE':'VersionedItemAdded','signed':{'string':'{\\'TYPE\\':\\'Workflow\\',\\'path\\':\\'w1\\',\\'instructions\\':[{\\'agentPath\\':\\'a1\\'}]}'}}",
                "{'TYPE':'VersionedItemAdded','signed':{'string':'{\\'TYPE\\':\\'Workflow\\',\\'path\\':\\'w2\\',\\'instructions\\':[{\\'agentPath\\':\\'a2\\'}]}'}}",
                "{'TYPE':'Order','id':'o1','workflowId':{'path':'w1','versionId':'v1'}}",
                "{'TYPE':'Order','id':'o2','workflowId':{'path':'w2','versionId':'v1'}}",
                "{'eventId':1001,'Key':'Agent:a1','TYPE':'AgentCoupled'}");
        Result result = runOn("-r", "--agent-id=a1");
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("agentIds found 2 times: [a1]"), result.output);
        assertTrue(result.output.contains("workflows found 1 times: [w1]"), result.output);
        assertTrue(result.output.contains("orderIds found 1 times: [o1]"), result.output);
        List<String> lines = lines(journal);
        assertEquals(4, lines.size(), lines.toString());
        assertTrue(lines.get(1).contains("'a2'") && lines.get(2).contains("w2") && lines.get(3).contains("'o2'"), lines.toString());
    }

    @Test
    void removeWorkflowFromAgentJournalIgnoresAgentId() throws Exception {
        // Agent journal: --agent-id only draws a warning. Order o2 on w10 stays, so matching on w1
        // is exact, not a prefix.
        Path journal = journal("agent--0.journal", "{'TYPE':'AgentMetaState','controllerId':'ctrl'}",
                "{'TYPE':'SignedItemAdded','signed':{'string':'{\\'TYPE\\':\\'Workflow\\',\\'path\\':\\'w1\\',\\'versionId\\':\\'v1\\'}'}}",
                "{'TYPE':'Order','id':'o1','workflowId':{'path':'w1','versionId':'v1'}}",
                "{'TYPE':'Order','id':'o2','workflowId':{'path':'w10','versionId':'v1'}}");
        Result result = runOn("-r", "--workflow=w1", "--agent-id=a1");
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("The option --agent-id is ignore for Agent's journal"), result.output);
        assertTrue(result.output.contains("workflows found 1 times: [w1]") && !result.output.contains("agentIds"), result.output);
        assertEquals(List.of("{'TYPE':'AgentMetaState','controllerId':'ctrl'}", "{'TYPE':'Order','id':'o2','workflowId':{'path':'w10','versionId':'v1'}}"),
                lines(journal));
        // With no backup directory, the zip lands in the parent of the journal directory and its
        // name carries "agent" rather than "controller".
        assertEquals(1, zips(tmp).size());
        assertTrue(zips(tmp).get(0).getFileName().toString().startsWith("update-journal.agent."));
    }

    @Test
    void removeOrderWithChildOrdersAndEmptiedTransaction() throws Exception {
        // o1|a is a child of o1 and goes with it; o10 is kept. Count 5: two order lines,
        // OrderForked, OrderMoved for o1|a and OrderMoved for o1. The first transaction ends up
        // empty, so its TRANSACTION and COMMIT markers go too, while the second keeps o10's event.
        Path journal = journal("controller--0.journal", META,
                "{'TYPE':'Order','id':'o1','workflowId':{'path':'w1'}}",
                "{'TYPE':'Order','id':'o1|a','workflowId':{'path':'w1'}}",
                "{'TYPE':'Order','id':'o10','workflowId':{'path':'w1'}}",
                "'TRANSACTION'",
                "{'eventId':1001,'Key':'o1','TYPE':'OrderForked'}",
                "{'eventId':1002,'Key':'o1|a','TYPE':'OrderMoved'}",
                "'COMMIT'",
                "'TRANSACTION'",
                "{'eventId':1003,'Key':'o1','TYPE':'OrderMoved'}",
                "{'eventId':1004,'Key':'o10','TYPE':'OrderMoved'}",
                "'COMMIT'");
        Result result = runOn("-r", "--order-id=o1");
        assertEquals(0, result.exitCode, result.output);
        // Only the targeted kind is reported, so no "workflows" line appears.
        assertTrue(result.output.contains("orderIds found 5 times: [o1, o1|a]") && !result.output.contains("workflows"), result.output);
        assertEquals(List.of(META, "{'TYPE':'Order','id':'o10','workflowId':{'path':'w1'}}", "'TRANSACTION'",
                "{'eventId':1004,'Key':'o10','TYPE':'OrderMoved'}", "'COMMIT'"), lines(journal));
    }

    @Test
    void removeClusterProblems() throws Exception {
        Path journal = journal("controller--0.journal", META, "{'TYPE':'ClusterState','clusterNodeProblems':{'Primary':'lost'}}",
                "{'eventId':1001,'TYPE':'ClusterCoupled'}");
        // -p removes the ClusterState line that carries node problems but keeps the ClusterCoupled
        // event.
        Result result = runOn("-r", "-p");
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("problems found 1 times"), result.output);
        assertEquals(List.of(META, "{'eventId':1001,'TYPE':'ClusterCoupled'}"), lines(journal));
    }

    @Test
    void updateCertificateAndFailLostProcesses() throws Exception {
        // %s takes a certificate already escaped by resource, so it fits inside the JSON string.
        String signed = "{'TYPE':'SignedItemAdded','signed':{'signerCertificate':'%s'}}";
        String disrupted = "{'eventId':1001,'Key':'o1','TYPE':'OrderProcessed','outcome':{'TYPE':'Disrupted','reason':{'TYPE':'ProcessLost'}}}";
        String oldCert = resource("/signature-certificate-valid-until-2025-10-12.pem");
        Path journal = journal("controller--0.journal", META, String.format(signed, oldCert), disrupted);
        Result result = runOn("-u");
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("old certificate found 1 times"), result.output);
        assertTrue(result.output.contains("disrupted orders found 1 times"), result.output);
        // The built-in old certificate is swapped for the built-in new one, and the ProcessLost
        // outcome turns from Disrupted to Failed with its reason unchanged.
        assertEquals(List.of(META, String.format(signed, resource("/signature-certificate-valid-until-2030-06-15.pem")),
                disrupted.replace("'Disrupted'", "'Failed'")), lines(journal));

        // certificates given as files replace the built-in ones
        Path oldFile = Files.writeString(tmp.resolve("old.pem"), "-----BEGIN CERTIFICATE-----\nOLD\n-----END CERTIFICATE-----\n");
        Path newFile = Files.writeString(tmp.resolve("new.pem"), "-----BEGIN CERTIFICATE-----\nNEW\n-----END CERTIFICATE-----\n");
        // Writing the same file name replaces the journal from the first run.
        journal("controller--0.journal", META, String.format(signed, "-----BEGIN CERTIFICATE-----\\nOLD\\n-----END CERTIFICATE-----"));
        result = runOn("-u", "--old-cert=" + oldFile, "--new-cert=" + newFile);
        assertEquals(0, result.exitCode, result.output);
        assertEquals(List.of(META, String.format(signed, "-----BEGIN CERTIFICATE-----\\nNEW\\n-----END CERTIFICATE-----")), lines(journal));
    }

    @Test
    void checkOnlyCountsAndWritesNothing() throws Exception {
        Path journal = journal("controller--0.journal", META, "{'TYPE':'Order','id':'o1','workflowId':{'path':'w1'}}");
        byte[] before = Files.readAllBytes(journal);
        Result result = runOn("-c", "-r", "--order-id=o1");
        assertEquals(0, result.exitCode, result.output);
        // In check mode the count is left out, giving "found: [o1]", and no "replacement done"
        // line is printed.
        assertTrue(result.output.contains("orderIds found: [o1]") && !result.output.contains("replacement done"), result.output);
        assertArrayEquals(before, Files.readAllBytes(journal));
        // The bytes are unchanged and tmp holds only journalDir, so no backup zip was written.
        assertEquals(List.of(journalDir), Files.list(tmp).collect(Collectors.toList()));
    }

    @Test
    void summaryAddsUpAllJournalFiles() throws Exception {
        Path older = journal("controller--0.journal", "{'TYPE':'Order','id':'o1','workflowId':{'path':'w1'}}");
        // Dates the first file a minute back so the two files' modification times clearly differ.
        older.toFile().setLastModified(System.currentTimeMillis() - 60_000);
        journal("controller--1.journal", META, "{'eventId':1001,'Key':'o1','TYPE':'OrderMoved'}");
        Result result = runOn("-r", "--order-id=o1");
        assertEquals(0, result.exitCode, result.output);
        // Each file gets its own section, with counts indented eight spaces under its name.
        assertTrue(result.output.contains("controller--0.journal -> replacement done\n        orderIds found 1 times: [o1]"), result.output);
        assertTrue(result.output.contains("controller--1.journal -> replacement done\n        orderIds found 1 times: [o1]"), result.output);
        // The summary adds the per-file counts, 1 + 1 = 2, and must be the last output.
        assertTrue(result.output.endsWith("Summary for all journal files in " + journalDir + ":\n        orderIds found 2 times: [o1]\n"), result.output);
    }

    @Test
    void verbosePrintsLoadedOptions() throws Exception {
        journal("controller--0.journal", META);
        // -Djs7.verbose=true reaches the child JVM through runWith; check mode keeps the run from
        // writing anything.
        Result result = runWith(List.of("-Djs7.verbose=true"), "--controller-id=ctrl", "--journal-dir=" + journalDir, "-c", "-r", "--order-id=o1");
        assertEquals(0, result.exitCode, result.output);
        assertTrue(result.output.contains("Options loaded: ") && result.output.contains("controllerId=ctrl"), result.output);
    }
}
