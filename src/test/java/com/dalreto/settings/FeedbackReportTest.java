/*
 * Sends the same text through the feedback and report screens. It checks that the server kept the
 * text unaltered next to the user's mobile, and that with the server down the text stays in the
 * pad. TEXT mixes spaces with &, + and %, which a URL query must escape, so any unescaped step
 * would change what arrives.
 */
package com.dalreto.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.dalreto.mycommunity.R;
import com.dalreto.testsupport.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FeedbackReportTest extends AppTestBase {

    private static final String TEXT = "药店 A&B 不开门 + 100% 属实";

    private static void submit(Class<? extends Activity> screen, int pad, int button, String toast, String left) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        type(activity, pad, TEXT);
        click(activity, button);
        waitForToast(toast);
        assertEquals(left, text(activity, pad));
        assertFalse(activity.isFinishing());
        // Cleared so that the next submit's waitForToast cannot match this toast when both expect
        // the same text.
        ShadowToast.reset();
    }

    @Test
    public void feedbackAndReportReachTheStandInWholeWithTheUserName() {
        loggedIn("13900000003");
        submit(OpinionCommitActivity.class, R.id.opinion_pad, R.id.opinion_submit, "提交成功，感谢您的反馈", "");
        submit(ReportCommitActivity.class, R.id.report_pad, R.id.report_submit, "提交成功，感谢您的反馈", "");
        // Each store must hold exactly one entry: the mobile in its first two fields and the text
        // unchanged.
        for (List<String[]> kept : List.of(server.feedback(), server.guestbook())) {
            assertEquals(1, kept.size());
            assertArrayEquals(new String[]{"13900000003", "13900000003", TEXT}, kept.get(0));
        }

        // network down: told, the text stays to send again
        server.stop();
        submit(OpinionCommitActivity.class, R.id.opinion_pad, R.id.opinion_submit, "请检查网络！", TEXT);
        submit(ReportCommitActivity.class, R.id.report_pad, R.id.report_submit, "请检查网络！", TEXT);
    }
}
