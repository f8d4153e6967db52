/*
 * Turns command-line arguments for a journal-updating tool into typed settings and checks them,
 * printing usage and exiting the JVM on any error. readArgs builds key tables by reflection from
 * the annotated setters and sorts the arguments into them. load then calls each annotated setter
 * with its value and runs checkOptions last, after every setter has run. Checking reads the
 * journal directory: the newest journal file decides whether the journal belongs to a Controller
 * or an Agent, and it must name the given controller ID. The certificate getters return text from
 * a given path or from a bundled classpath resource.
 */
package com.jalsavex.journal;

import com.jalsavex.journal.annotation.CommandLineOption;
import com.jalsavex.journal.annotation.CommandLineSwitch;
import com.jalsavex.journal.annotation.RequiredOption;
import com.jalsavex.journal.common.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Options {

    /**
     * Classpath resource names used when --old-cert or --new-cert is absent; they are read with a
     * leading slash, so they resolve from the classpath root.
     */
    private static final String DEFAULT_OLD_CERT_RESOURCE = "signature-certificate-valid-until-2025-10-12.pem";
    private static final String DEFAULT_NEW_CERT_RESOURCE = "signature-certificate-valid-until-2030-06-15.pem";
    /**
     * Used only in the usage text.
     */
    private static final String CONFLUENCE_LINK_CERT = "https://docs.vendor.example/x/QbiKCw";
    private static final String CONFLUENCE_LINK = "https://docs.vendor.example/x/R4KmBw";

    /**
     * Stays null until load calls the required setter; load exits instead of calling it when the
     * option is absent.
     */
    private String controllerId = null;
    private Path journalDir = null;
    /**
     * An empty Optional means the option was not given, and the getters hand it out unchanged.
     */
    private Optional<Path> backupDir = Optional.empty();
    private Optional<Set<String>> agentIds = Optional.empty();
    private Optional<Set<String>> orderIds = Optional.empty();
    private Optional<Set<String>> workflows = Optional.empty();
    private Optional<Path> newCert = Optional.empty();
    private Optional<Path> oldCert = Optional.empty();
    /**
     * Switch flags: once a setter sets one to true, it stays true for the rest of the load.
     */
    private boolean check = false;
    private boolean remove = false;
    private boolean updateCert = false;
    private boolean problem = false;

    /**
     * Not a command-line option; checkOptions sets it from the file name of the newest journal.
     */
    private boolean isControllerScope = false;
    private boolean verbose = false;
    
    protected Options () {}

    /**
     * When verbose is true, load prints the loaded options through toString before checking them.
     */
    protected Options (boolean verbose) {
        this.verbose = verbose;
    }

    protected String getControllerId () {
        return controllerId;
    }

    @RequiredOption
    @CommandLineOption("--controller-id")
    private void setControllerId (Optional<String> controllerId) {
        // load exits before calling a required setter with an empty value, so get() always has a
        // value here.
        this.controllerId = controllerId.get();
    }

    protected Path getJournalDir () {
        return journalDir;
    }

    @RequiredOption
    @CommandLineOption("--journal-dir")
    private void setJournalDir (Optional<String> journalDir) {
        this.journalDir = journalDir.map(text -> Paths.get(text)).get();
        // Exits with usage unless the path is an existing directory.
        isDirectory(Optional.of(this.journalDir));
    }

    protected Optional<Path> getBackupDir () {
        return backupDir;
    }

    @CommandLineOption("--backup-dir")
    private void setBackupDir (Optional<String> backupDir) {
        // An absent option stays empty and isDirectory skips the check; a given path must be an
        // existing directory.
        this.backupDir = backupDir.map(text -> Paths.get(text));
        isDirectory(this.backupDir);
    }

    protected Optional<Set<String>> getAgentIds () {
        return agentIds;
    }

    @CommandLineOption("--agent-id")
    private void setAgentIds (Optional<String> agentIds) {
        // A comma-separated list becomes a set, so --agent-id=a,b,a yields {a, b}.
        this.agentIds = optionToSet(agentIds);
    }

    protected Optional<Set<String>> getOrderIds () {
        return orderIds;
    }

    /**
     * For example, --workflow=ab*c yields the pattern ab*?c, and x+ yields x+?.
     */
    @CommandLineOption("--workflow")
    private void setWorkflows (Optional<String> workflows) {
        // makes the regex quantifiers in workflow patterns reluctant
        this.workflows = optionToSet(workflows).map(ws -> ws.stream().map(w -> w.replace("*","*?").replace("+","+?")).collect(Collectors.toSet()));
    }

    protected Optional<Set<String>> getWorkflows () {
        return workflows;
    }

    @CommandLineOption("--order-id")
    private void setOrderIds (Optional<String> orderIds) {
        this.orderIds = optionToSet(orderIds);
    }

    protected Optional<Path> getNewCert () {
        return newCert;
    }

    @CommandLineOption("--new-cert")
    private void setNewCert (Optional<String> newCert) {
        this.newCert = newCert.map(text -> Paths.get(text));
    }

    protected Optional<Path> getOldCert () {
        return oldCert;
    }

    @CommandLineOption("--old-cert")
    private void setOldCert (Optional<String> oldCert) {
        this.oldCert = oldCert.map(text -> Paths.get(text));
    }

    protected boolean isCheck () {
        return check;
    }

    @CommandLineSwitch({"-c", "--check"})
    private void setCheck (boolean check) {
        // load calls this once per alias, for -c and then for --check or the other way round; the
        // guard keeps a true from one alias from being reset by the false of the other. The other
        // switch setters follow the same rule.
        if (!this.check)
            this.check = check;
    }

    protected boolean isRemove () {
        return remove;
    }

    @CommandLineSwitch({"-r", "--remove"})
    private void setRemove (boolean remove) {
        if (!this.remove)
            this.remove = remove;
    }

    protected boolean isUpdateCert () {
        return updateCert;
    }

    @CommandLineSwitch({"-u", "--update-cert"})
    private void setUpdateCert (boolean updateCert) {
        if (!this.updateCert)
            this.updateCert = updateCert;
    }

    protected boolean isProblem () {
        return problem;
    }

    @CommandLineSwitch({"-p", "--problem"})
    private void setProblem (boolean problem) {
        if (!this.problem)
            this.problem = problem;
    }

    protected boolean isControllerScope () {
        return isControllerScope;
    }

    private void setControllerScope (boolean isControllerScope) {
        this.isControllerScope = isControllerScope;
    }

    /**
     * Accepts an option either as key=value in one argument or as the key followed by its value in
     * the next argument. Switches are matched exactly. Arguments that match nothing are dropped.
     * Returns this for chaining once load and its checks have passed.
     */
    protected Options readArgs (String[] args) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException {
        var vars = initCommandLineOptions();
        var switches = initCommandLineSwitches();
        Optional<String> optionkey = Optional.empty();
        for (String arg : args) {
            if (switches.keySet().contains(arg)) {
                switches.put(arg, true);
            } else if (arg.contains("=")) {
                // The limit of 2 splits only at the first '=', so --journal-dir=a=b gives the
                // value a=b.
                String[] keyValue = arg.split("=", 2);
                // A key that no setter declares is ignored, so an unknown --x=1 has no effect.
                if (keyValue.length > 1 && vars.keySet().contains(keyValue[0])) {
                    vars.put(keyValue[0], Optional.of(keyValue[1]));
                }
            } else if (vars.keySet().contains(arg)) {
                // Remembers the key so that the next argument becomes its value.
                optionkey = Optional.of(arg);
            } else {
                // value following an option key given as a separate argument
                optionkey.ifPresent(opt -> vars.put(opt, Optional.of(arg)));
                // Clears the pending key after one value, so a second bare argument, or one with
                // no key before it, is dropped.
                optionkey = Optional.empty();
            }
        }
        load (vars, switches);
        return this;
    }

    private void load (Map<String, Optional<String>> vars, Map<String, Boolean> switches)throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException {
        Class<? extends Options> clazz = this.getClass();
        // getDeclaredMethods has no fixed order, so the setters must not depend on each other;
        // checks across options wait for checkOptions.
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.isAnnotationPresent(CommandLineOption.class)) {
                String key = method.getAnnotation(CommandLineOption.class).value();
                Optional<String> var = vars.getOrDefault(key, Optional.empty());
                // A required option without a value prints the key and exits with code 2, so its
                // setter never sees an empty Optional.
                if (method.isAnnotationPresent(RequiredOption.class) && !var.isPresent()) {
                    System.out.printf("Missing option: %s%n%n", key);
                    usage(2);
                } else {
                    // Optional options are always set, with an empty Optional when absent.
                    method.invoke(this, var);
                }
            } else if (method.isAnnotationPresent(CommandLineSwitch.class)) {
                String[] keys = method.getAnnotation(CommandLineSwitch.class).value();
                for (String key : keys) {
                    // Called once for each alias with that alias's flag, which is false when the
                    // alias wasn't given.
                    method.invoke(this, switches.getOrDefault(key, false));
                }
            }
        }
        if (verbose) {
            System.out.print("Options loaded: ");
            System.out.println(this);
        }
        // Runs after every setter, so checkOptions sees the complete set of values.
        checkOptions();
    }

    /**
     * Maps every --key declared in a CommandLineOption annotation to an empty Optional, so
     * readArgs can tell known keys from others.
     */
    private Map<String, Optional<String>> initCommandLineOptions () {
        var options = new HashMap<String, Optional<String>>();
        Class<? extends Options> clazz = this.getClass();
        Arrays.asList(clazz.getDeclaredMethods()).stream()
            .filter(method -> method.isAnnotationPresent(CommandLineOption.class))
            .map(method -> method.getAnnotation(CommandLineOption.class).value())
            .forEach(clo -> options.put(clo, Optional.empty()));
        return options;
    }

    /**
     * Flattens the aliases of each switch, so -c and --check become two separate keys, both
     * starting as false.
     */
    private Map<String, Boolean> initCommandLineSwitches () {
        var switches = new HashMap<String, Boolean>();
        Class<? extends Options> clazz = this.getClass();
        Arrays.asList(clazz.getDeclaredMethods()).stream()
                .filter(method -> method.isAnnotationPresent(CommandLineSwitch.class))
                .map(method -> method.getAnnotation(CommandLineSwitch.class).value()).map(Arrays::asList)
                .flatMap(Collection::stream).forEach(cls -> switches.put(cls, false));
        return switches;
    }

    @Override
    public String toString () {
        Class<? extends Options> clazz = this.getClass();
        // Lists the instance fields as name=value joined by commas; static constants are left out.
        return Arrays.asList(clazz.getDeclaredFields()).stream()
                .filter(field -> !Modifier.isStatic(field.getModifiers()))
                .map(field -> {
                    String ret = field.getName() + "=";
                    try {
                        // A null field throws on toString(); the catch prints it as null.
                        ret += field.get(this).toString();
                    } catch(Exception e) {
                        ret += "null";
                    }
                    return ret;
                })
                .collect(Collectors.joining(", "));
    }

    /**
     * Splits on commas only, with no trimming, so "a, b" yields the elements "a" and " b".
     */
    private Optional<Set<String>> optionToSet(Optional<String> set) {
        return set.map(opt -> opt.split(",")).map(Arrays::asList).map(HashSet::new);
    }

    /**
     * Only a present path is checked; an empty Optional passes.
     */
    private static void isFile(Optional<Path> path) {
        if (path.isPresent() && !Files.isRegularFile(path.get())) {
            System.out.printf("'%s' isn't a file%n%n", path.get().toString());
            usage(2);
        }
    }

    private static void isDirectory(Optional<Path> path) {
        if (path.isPresent() && !Files.isDirectory(path.get())) {
            System.out.printf("'%s' isn't a directory%n%n", path.get().toString());
            usage(2);
        }
    }

    /**
     * Requires at least one of --remove and --update-cert. It then sets the scope from the journal
     * and applies rules that depend on that scope. Each failure prints a message and exits with
     * code 2.
     */
    private void checkOptions() throws IOException {
        if (!isRemove() && !isUpdateCert()) {
            System.out.printf("One of the switches --remove or --update-cert must be specified%n%n");
            usage(2);
        }
        try {
            // checkControllerId reports a mismatching or empty journal directory as
            // IllegalArgumentException, which is printed here as a usage error.
            setControllerScope(checkControllerId());
        } catch (IllegalArgumentException e) {
            System.out.printf("%s%n%n", e.getMessage());
            usage(2);
        }
        if (isUpdateCert()) {
            // Only given paths must be regular files; absent ones fall back to the built-in
            // resources when the certificate text is read.
            isFile(newCert);
            isFile(oldCert);
        }
        if (isRemove()) {
            // Agent scope: --agent-id is cleared with a notice, and one of --order-id, --workflow
            // or --problem must remain.
            if (!isControllerScope()) {
                if (agentIds.isPresent()) {
                    System.out.printf("The option --agent-id is ignore for Agent's journal%n%n");
                    agentIds = Optional.empty();
                }
                if (!orderIds.isPresent() && !workflows.isPresent() && !isProblem()) {
                    System.out.printf("One of the options --order-id, --workflow or the switch --problem must be specified for Agent's journal%n%n");
                    usage(2);
                }
            } else if (!agentIds.isPresent() && !orderIds.isPresent() && !workflows.isPresent() && !isProblem()) {
                System.out.printf("One of the options --agent-id, --order-id, --workflow or the switch --problem must be specified for Controller's journal%n%n");
                usage(2);
            }
        }
    }

    /**
     * Returns true when the newest journal file's name starts with "controller". Throws
     * IllegalArgumentException when that file has no matching line for controllerId, or when the
     * directory holds no journal files.
     */
    private boolean checkControllerId() throws IOException {
        var isControllerScope = new AtomicBoolean(true);
        var belongsToControllerId = new AtomicBoolean(false);
        try (Stream<Path> journals = Files.list(journalDir)) {
            journals
                .filter(Constants.JOURNAL_FILE_FILTER)
                .sorted(Comparator.comparingLong(Options::lastModified).reversed()).findFirst()
                .ifPresent(journal -> {
                    try {
                        isControllerScope.set(journal.getFileName().toString().startsWith("controller"));
                        String product = isControllerScope.get() ? "Controller" : "Agent";
                        BufferedReader reader = Files.newBufferedReader(journal);
                        belongsToControllerId.set(
                            reader.lines().anyMatch(line -> line.matches(".*\"TYPE\":\"" + product + "(MetaState|Initialized)\".*\"controllerId\":\"" + controllerId + "\".*"))
                        );
                        reader.close();
                        if (!belongsToControllerId.get()) {
                            // Thrown inside the lambda, this unchecked exception leaves the stream
                            // and reaches checkOptions.
                            throw new IllegalArgumentException(product + " journal does not match the Controller ID: --controller-id=" + controllerId);
                        }
                    } catch (IOException e) {
                        // The lambda cannot throw a checked IOException, so it is wrapped.
                        throw new UncheckedIOException(e);
                    }
                });
        }
        // A mismatch has already thrown, so belongsToControllerId is false here only when no
        // journal file was examined; the second listing then reports the empty directory.
        if (!belongsToControllerId.get()) {
            try (Stream<Path> journals = Files.list(journalDir)) {
                if (journals.filter(Constants.JOURNAL_FILE_FILTER).count() == 0L) {
                    throw new IllegalArgumentException(String.format("Directory '%s' doesn't contains journal files", journalDir));
                }
            }
        }
        return isControllerScope.get();
    }

    /**
     * A file whose time cannot be read counts as 0, so it sorts as the oldest and is picked only
     * when no other journal exists.
     */
    private static long lastModified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Returns null unless --update-cert was given; otherwise it returns the text of --old-cert or
     * of the built-in resource.
     */
    protected String getOldCertToString() {
        if (!isUpdateCert()) {
            return null;
        }
        return getCertToString(oldCert, "/" + DEFAULT_OLD_CERT_RESOURCE);
    }

    protected String getNewCertToString() {
        if (!isUpdateCert()) {
            return null;
        }
        return getCertToString(newCert, "/" + DEFAULT_NEW_CERT_RESOURCE);
    }

    /**
     * The given path wins over the built-in resource.
     */
    private static String getCertToString(Optional<Path> cert, String resource) {
        // The built-in resource is read only when no path was given.
        return cert.map(Options::getCertToString).orElseGet(() -> getCertToString(resource));
    }

    /**
     * Joins the lines with a literal backslash followed by n, not a line break, so lines A and B
     * become the single line A\nB. The resource is looked up through UpdateJournal's class loader.
     */
    private static String getCertToString (String resource) {
        return new BufferedReader(new InputStreamReader(UpdateJournal.class.getResourceAsStream(resource), StandardCharsets.UTF_8))
            .lines().collect(Collectors.joining("\\n"));
    }

    /**
     * Joins with the same literal backslash-n as the resource variant; read errors are rethrown
     * unchecked.
     */
    private static String getCertToString (Path path) {
        try {
            return Files.newBufferedReader(path).lines().collect(Collectors.joining("\\n"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Prints the help text and ends the JVM with exitCode; it never returns, and every validation
     * branch in this class relies on that.
     */
    protected static void usage (int exitCode) {
        System.out.printf("Usage: %s [options] [switches]%n", "java -jar update-journal.jar");
        System.out.printf("  options:%n");
        System.out.printf("    --controller-id=<identifier>        | required: Controller ID for which the journal is updated%n");
        System.out.printf("    --journal-dir=<directory>           | required: directory that holds the journal%n");
        System.out.printf("    --backup-dir=<directory>            | optional: directory to hold journal backup archives, default: --journal-dir%n");
        System.out.printf("    --agent-id=<agent-id>[,<agent-id>]  | optional: Agent ID to be removed from a Controller's journal%n");
        System.out.printf("    --order-id=<order-id>[,<order-id>]  | optional: Order ID to be removed from a Controller's or Agent's journal%n");
        System.out.printf("    --workflow=<name>[,<name>]          | optional: Workflow to be removed from a Controller's or Agent's journal%n");
        System.out.printf("    --old-cert=<path>                   | optional: path to the current certificate (built-in:%s; see %s)%n", DEFAULT_OLD_CERT_RESOURCE, CONFLUENCE_LINK_CERT);
        System.out.printf("    --new-cert=<path>                   | optional: path to the new certificate (built-in:%s; see %s)%n", DEFAULT_NEW_CERT_RESOURCE, CONFLUENCE_LINK_CERT);
        System.out.printf("  switches:%n");
        System.out.printf("    -h | --help                         | displays usage%n");
        System.out.printf("    -c | --check                        | optional: the journal remains unchanged. It only returns the number of hits%n");
        System.out.printf("    -r | --remove                       | optional: removes the indicated Agent ID or Order ID from the journal%n");
        System.out.printf("    -u | --update-cert                  | optional: replaces --old-cert with --new-cert%n");
        System.out.printf("    -p | --problem                      | optional: removes problems from a Controller journal%n");
        System.out.printf("see %s for more information.%n", CONFLUENCE_LINK);
        System.exit(exitCode);
    }


}
