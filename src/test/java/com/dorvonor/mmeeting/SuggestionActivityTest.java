/*
 * Submits feedback from SuggestionActivity and reads what FeedbackServer recorded. The number of
 * entries before the test is kept, so earlier entries do not matter. The refused blank text must
 * leave that number unchanged, and the accepted text must appear at that index with its content
 * and contact fields.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.FeedbackServer;
import standin.StandInServer;

/** J21: feedback from its screen reaches the feedback stand-in; an empty text is refused. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionActivityTest {

	@Test
	public void feedbackReachesTheServerAndAnEmptyTextIsRefused() throws Exception {
		StandInServer.start();
		final SuggestionActivity screen = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
		EditText text = (EditText) screen.findViewById(R.id.suggestion_edit);
		int sent = FeedbackServer.received().size();

		// Three spaces count as empty: the refusal toast appears and nothing reaches the server.
		text.setText("   ");
		screen.findViewById(R.id.suggestion_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入您的反馈意见", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, FeedbackServer.received().size());

		text.setText("希望能保存会议录音");
		// The counter shows 9 because the text has nine characters.
		assertEquals("已输入9字", ((TextView) screen.findViewById(R.id.suggestion_edit_count)).getText());
		((EditText) screen.findViewById(R.id.suggestion_contact)).setText("13800138000");
		screen.findViewById(R.id.suggestion_submit).performClick();
		UiWait.until("the screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		// The screen closing marks the end of the submission; the toast and the server's entry are
		// checked only after it.
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		Map<String, String> received = FeedbackServer.received().get(sent);
		assertEquals("希望能保存会议录音", received.get("content"));
		assertEquals("13800138000", received.get("contact"));
	}
}
