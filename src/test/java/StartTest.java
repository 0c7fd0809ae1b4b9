import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/** The MIDlet starts with its logo splash, then the camera screen and its commands. */
public class StartTest {
    @Test
    public void splashGivesWayToCameraScreenWithItsCommands() throws Exception {
        QrMidlet midlet = TestHost.midlet();
        // The boot's own splash must end first, or the await below could see it instead.
        TestHost.await(midlet, VideoCanvas.class); // the start of the boot is over
        midlet.startApp();
        assertTrue(TestHost.await(midlet, AutoDismissAlert.class) instanceof AutoDismissAlert);
        assertTrue(TestHost.await(midlet, VideoCanvas.class) instanceof VideoCanvas);
        // A TreeSet checks the labels only; their order is ignored and duplicates collapse.
        assertEquals(new TreeSet<>(Arrays.asList("Snapshot", "Enter short code", "Bookmarks",
                "Invite friend", "Settings", "Check for updates", "About", "Help", "Exit")),
                TestHost.commands(midlet.camcanvas));
    }
}
