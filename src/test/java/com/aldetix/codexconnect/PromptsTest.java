/*
 * Each test seeds a two-message conversation on the Computer and opens it. The computer then
 * raises an approval, a question group or a file request, which the test answers by label. reply
 * waits until the computer has recorded the phone's answer to that request id. The file tests also
 * read the app's files directory to see what a write did. The image tests look for a decoded
 * ImageView in the preview dialog.
 */
package com.aldetix.codexconnect;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldetix.codexconnect.stubs.Phone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Approvals, questions, file requests and image previews from the computer. */
public class PromptsTest extends Harness {
    String thread;

    /**
     * Items are appended to the seeded history before the app opens the conversation.
     */
    void openWeekly(JSONObject... items) throws Exception {
        thread = computer.seed("周报整理", 2, 60);
        for (JSONObject item : items) computer.append(thread, item);
        bindAndPair(); open("周报整理");
    }

    JSONObject reply(String id) { until(() -> computer.replies.containsKey(id)); return computer.replies.get(id); }

    @Test public void allowsOneApprovalAndDeclinesAnother() throws Exception {
        openWeekly();
        String first = computer.raiseApproval(thread, "npm test", 120);
        shows("电脑 Codex 请求批准"); assertShows("npm test");
        click("允许");
        // Allow and decline reach the computer as decision accept and decline, and each dialog
        // closes afterwards.
        assertEquals("accept", reply(first).getString("decision"));
        until(() -> Phone.dialog() == null);
        String second = computer.raiseApproval(thread, "rm -rf build", 120);
        shows("rm -rf build"); click("拒绝");
        assertEquals("decline", reply(second).getString("decision"));
        until(() -> Phone.dialog() == null);
    }

    @Test public void anExpiredApprovalClosesAndAFailedReplyCanBeSentAgain() throws Exception {
        openWeekly();
        // Raised with 3 instead of 120, this approval expires while shown, and its dialog closes
        // unanswered.
        computer.raiseApproval(thread, "sleep 1", 3);
        shows("sleep 1");
        until(() -> Phone.dialog() == null);
        String id = computer.raiseApproval(thread, "npm test", 120);
        shows("npm test");
        computer.refusal = "电脑暂时无法处理。";
        click("允许"); shows("电脑暂时无法处理。");
        // After a refused reply the allow button is enabled again, so the same approval can be
        // answered a second time.
        until(() -> Phone.find(activity, "允许").isEnabled());
        computer.refusal = null;
        click("允许");
        assertEquals("accept", reply(id).getString("decision"));
    }

    static JSONObject question(String id, String text, String... options) throws Exception {
        JSONArray choices = new JSONArray();
        for (String option : options) choices.put(new JSONObject().put("label", option));
        return new JSONObject().put("id", id).put("question", text).put("options", choices);
    }

    @Test public void answersAQuestionSkipsAnotherAndPages() throws Exception {
        openWeekly();
        String asked = computer.raiseQuestion(thread, true, new JSONArray().put(question("target", "部署到哪个环境？", "测试环境", "生产环境")));
        shows("部署到哪个环境？");
        String skipped = computer.raiseQuestion(thread, false, new JSONArray().put(question("note", "还有什么要说明？")));
        shows("1 / 2");
        // While the question groups are open, the send button stays disabled.
        assertFalse("a blocking question holds the composer", activity.sendButton.isEnabled());
        click("下一组"); shows("2 / 2"); assertShows("还有什么要说明？");
        click("跳过"); shows("跳过这组问题？"); click("跳过");
        assertTrue(reply(skipped).getBoolean("cancel"));
        shows("部署到哪个环境？");
        // Submitting with no option chosen is stopped on the phone, and nothing reaches the
        // computer.
        click("提交回答"); shows("请逐项回答，或选择跳过。");
        assertFalse(computer.replies.containsKey(asked));
        click("测试环境"); click("提交回答");
        // An answer travels as answers.<question id>.answers, here target's first entry.
        assertEquals("测试环境", reply(asked).getJSONObject("answers").getJSONObject("target").getJSONArray("answers").getString(0));
        until(() -> activity.sendButton.isEnabled());
    }

    @Test public void runsFileRequestsOnceForTheConversationOrNotAtAll() throws Exception {
        openWeekly();
        String write = computer.requestFile("files.write", thread, "notes", "todo.txt", "明天检查部署".getBytes(StandardCharsets.UTF_8), 600);
        shows("电脑请求写入文件"); assertShows("对话：周报整理");
        click("允许一次");
        assertTrue(reply(write).getBoolean("success"));
        assertEquals("明天检查部署", Files.readString(new File(activity.getFilesDir(), "notes/todo.txt").toPath()));
        String read = computer.requestFile("files.read", thread, "notes", "todo.txt", null, 600);
        shows("电脑请求读取文件"); click("允许本次对话");
        assertEquals("明天检查部署", new String(Base64.getDecoder().decode(reply(read).getJSONObject("result").getString("contentBase64")), StandardCharsets.UTF_8));
        // With the conversation grant from the read before, the same request on that thread
        // succeeds without a dialog.
        String again = computer.requestFile("files.read", thread, "notes", "todo.txt", null, 600);
        assertTrue("the conversation's grant runs it without asking", reply(again).getBoolean("success"));
        String list = computer.requestFile("files.list", thread, "photos", "", null, 0);
        // With 0 as the last argument, the dialog offers no conversation-wide choice.
        shows("电脑请求列出文件"); assertFalse(texts().contains("允许本次对话"));
        click("拒绝");
        assertEquals("用户拒绝了此请求。", reply(list).getString("error"));
    }

    @Test public void aConversationGrantEndsWhenItExpiresAndPathsStayInTheirRoot() throws Exception {
        openWeekly();
        String first = computer.requestFile("files.list", thread, "notes", "", null, 4);
        shows("电脑请求列出文件"); click("允许本次对话");
        assertTrue(reply(first).getBoolean("success"));
        // Waits past the 4 given with the first request, so the conversation grant has run out and
        // the next request asks again.
        Thread.sleep(4500);
        // Even when allowed once, a path that climbs out of notes is refused.
        String escape = computer.requestFile("files.read", thread, "notes", "../../shared_prefs/bridge.xml", null, 0);
        shows("电脑请求读取文件"); click("允许一次");
        assertFalse(reply(escape).getBoolean("success"));
        assertEquals("路径超出授权目录。", reply(escape).getString("error"));
    }

    /**
     * The image is named by its computer path; the tests give either a screenshot the computer
     * made or a name they chose.
     */
    static JSONObject sentImage(String name) throws Exception {
        return new JSONObject().put("type", "userMessage").put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", "看看这张截图"))
            .put(new JSONObject().put("type", "localImage").put("path", "C:\\Users\\me\\.codex\\images\\" + name)));
    }

    /**
     * Depth-first search for the first ImageView that has a drawable, or null if there is none.
     */
    static ImageView image(View view) {
        if (view instanceof ImageView image && image.getDrawable() != null) return image;
        if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) { ImageView found = image(group.getChildAt(index)); if (found != null) return found; }
        return null;
    }

    @Test public void previewsASentImage() throws Exception {
        openWeekly(sentImage(computer.screenshot()));
        click("预览图片");
        until(() -> Phone.dialog() != null && image(Phone.dialog().getWindow().getDecorView()) != null);
        assertEquals(64, image(Phone.dialog().getWindow().getDecorView()).getDrawable().getIntrinsicWidth());
    }

    @Test public void aPreviewWhoseHashDoesNotMatchItsNameIsRefused() throws Exception {
        // The name is not the hash of the bytes stored under it (the file robolectric.properties),
        // so the preview is refused.
        String name = "0".repeat(64) + ".png";
        computer.attachment(name, Files.readAllBytes(new File(getClass().getResource("/robolectric.properties").toURI()).toPath()));
        openWeekly(sentImage(name));
        click("预览图片");
        shows("图片无法读取，请确认被控电脑已升级且保留原图。");
    }
}
