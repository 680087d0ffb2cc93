/*
 * Checks RegistrantList, Registrant and AsyncResult by delivering through a main-looper handler
 * and reading copies of what arrives. A plain Application keeps the app's own startup out of these
 * tests. The first test shows that addUnique replaces an earlier registration of the same handler.
 * It also shows that each registrant gets its own user object, and that a removed handler gets
 * nothing while a single Registrant still delivers. The second test shows forMessage wrapping a
 * result into a request message and how CommandException.fromRilErrno picks its error kind.
 */
package com.motorola.ptt.frameworks.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.motorola.ptt.frameworks.dispatch.internal.CommandException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistrantTest {

    private final List<Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the looper recycles the original message after handleMessage,
            // which clears its fields.
            received.add(Message.obtain(msg));
        }
    };

    @Test
    public void registrantsGetResultWithTheirOwnUserObject() {
        RegistrantList list = new RegistrantList();
        list.addUnique(handler, 7, "first");
        list.addUnique(handler, 8, "second"); // replaces the first registration of the handler

        // The userObj passed here is "caller", yet the registrant receives "second", its own user
        // object.
        list.notifyRegistrants(new AsyncResult("caller", 42, null));
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        assertEquals(8, received.get(0).what);
        AsyncResult ar = (AsyncResult) received.get(0).obj;
        assertEquals("second", ar.userObj);
        assertEquals(42, ar.result);
        assertNull(ar.exception);

        list.remove(handler);
        list.notifyResult("after removal");
        new Registrant(handler, 9, null).notifyRegistrant(new AsyncResult(null, "single", null));
        ShadowLooper.idleMainLooper();
        // Still two messages, so notifyResult after the removal reached no one; only the single
        // Registrant's message (what 9) arrived.
        assertEquals(2, received.size());
        assertEquals(9, received.get(1).what);
        assertEquals("single", ((AsyncResult) received.get(1).obj).result);
    }

    @Test
    public void forMessageKeepsTheRequestObjectAndCarriesTheError() {
        Message request = handler.obtainMessage(3, "request-tag");
        CommandException ce = CommandException.fromRilErrno(100, 34050);

        // forMessage puts an AsyncResult into request.obj, keeping the old obj as its userObj. It
        // must run before sendToTarget.
        AsyncResult.forMessage(request, null, ce);
        request.sendToTarget();
        ShadowLooper.idleMainLooper();

        AsyncResult ar = (AsyncResult) received.get(0).obj;
        assertEquals("request-tag", ar.userObj);
        assertSame(ce, ar.exception);
        // fromRilErrno(100, 34050) gives EXTENDED_ERROR carrying 34050, while fromRilErrno(1, 0)
        // gives GENERIC_FAILURE.
        assertEquals(CommandException.Error.EXTENDED_ERROR, ce.getCommandError());
        assertEquals(34050, ce.getExtendedError());
        assertEquals(CommandException.Error.GENERIC_FAILURE,
                CommandException.fromRilErrno(1, 0).getCommandError());
    }
}
