import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** The job tests' fixture: a temporary folder, the stand-in server and the program runs, all stopped after each test. */
abstract class JobTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppDriver.Server server;
    private final List<AppDriver> apps = new ArrayList<AppDriver>();

    @After
    public void tearDown() throws Exception {
        for (AppDriver app : apps) {
            app.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in server, started (with the given options) on first use. */
    protected AppDriver.Server server(String... options) throws Exception {
        if (server == null) {
            server = AppDriver.startServer(tmp.getRoot(), options);
        }
        return server;
    }

    /** Starts the program in the folder home, against the server. */
    protected AppDriver start(String home) throws Exception {
        return stopAfterTest(AppDriver.start(new File(tmp.getRoot(), home), server()));
    }

    /** Starts the program in the folder home, with its settings pointing at the address. */
    protected AppDriver start(String home, String address, String addressListUrl) throws Exception {
        return stopAfterTest(AppDriver.start(new File(tmp.getRoot(), home), address, addressListUrl));
    }

    private AppDriver stopAfterTest(AppDriver app) {
        apps.add(app);
        return app;
    }

    /** The server's log so far. */
    protected String log() throws IOException {
        return server.log();
    }
}
