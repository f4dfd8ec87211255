package com.aldetix.codexconnect.stubs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.aldetix.codexconnect.MainActivity;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: the phone (Robolectric) runs MainActivity against the stand-ins on 127.0.0.1 — the
 * bridge with its relay and sign-in, and a paired-to-be computer holding a few conversations.
 * Each step of -Dsteps (separated by ";") is done as a user would, then the screen's visible
 * texts are printed; at the end the screen is drawn to target/screen.png where Robolectric's
 * native graphics load. Steps: type:HINT=VALUE, click:LABEL, notification:ACTION, biometric, wait:MILLIS,
 * computer:hold|release|approval|question|file-write|file-read|file-list|image. "{code}" in a step becomes a fresh
 * pairing code of the computer, "{password}" the program password.
 */
public final class Start {
    public static final String PASSWORD = System.getProperty("password", "correct-horse-battery-staple");

    public static void main(String[] args) throws Exception {
        BridgeServer.reserve();
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        String arch = System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch");
        boolean drawable = Start.class.getClassLoader().getResource("native/linux/" + arch + "/librobolectric-nativeruntime.so") != null;
        System.setProperty("robolectric.graphicsMode", drawable ? "NATIVE" : "LEGACY");
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println("FAILED: " + failure.getMessage() + "\n" + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w400dp-h820dp-xhdpi")
    public static final class Run {
        @Test public void start() throws Exception {
            DeviceKeyStore.install();
            BridgeServer bridge = BridgeServer.shared();
            Computer computer = new Computer(bridge, PASSWORD, "书房电脑");
            String weekly = computer.seed("周报整理", 20, 3600), deploy = computer.seed("部署脚本", 3, 86_400);
            computer.append(deploy, new JSONObject().put("type", "agentMessage").put("text", "部署步骤：\n" + "检查配置与依赖\n".repeat(20)));
            System.out.println("bridge " + bridge.url() + " · computer " + computer.deviceId() + " · conversations " + weekly + ", " + deploy);
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            show("start", activity);
            String steps = System.getProperty("steps", "");
            for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
                step = step.trim().replace("{password}", PASSWORD);
                if (step.contains("{code}")) step = step.replace("{code}", computer.pairingCode());
                String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step, argument = step.substring(verb.length()).replaceFirst("^:", "");
                switch (verb) {
                    case "type" -> Phone.type(activity, argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
                    case "click" -> Phone.click(activity, argument);
                    case "notification" -> Phone.notificationAction(activity, argument);
                    case "biometric" -> org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                    case "wait" -> Phone.settle(Long.parseLong(argument));
                    case "computer" -> tell(computer, argument, activity);
                    default -> throw new IllegalArgumentException("unknown step " + step);
                }
                Phone.settle(1500);
                if (Browser.signIn(controller)) Phone.settle(1500);
                show(step, activity);
            }
            draw(activity);
            computer.close();
        }
    }

    static void tell(Computer computer, String what, MainActivity activity) throws Exception {
        String thread = computer.recent();
        switch (what) {
            case "hold", "release" -> computer.hold(what.equals("hold"));
            case "approval" -> computer.raiseApproval(thread, "npm test", 120);
            case "question" -> computer.raiseQuestion(thread, true, new JSONArray().put(new JSONObject().put("id", "target").put("question", "部署到哪个环境？")
                .put("options", new JSONArray().put(new JSONObject().put("label", "测试环境")).put(new JSONObject().put("label", "生产环境").put("description", "需要审批")))));
            case "file-write" -> computer.requestFile("files.write", thread, "notes", "todo.txt", "明天检查部署".getBytes(java.nio.charset.StandardCharsets.UTF_8), 600);
            case "file-list" -> computer.requestFile("files.list", thread, "photos", "", null, 0);
            case "file-read" -> computer.requestFile("files.read", thread, "notes", "todo.txt", null, 600);
            case "image" -> computer.append(thread, new JSONObject().put("type", "userMessage").put("content", new JSONArray()
                .put(new JSONObject().put("type", "text").put("text", "看看这张截图")).put(new JSONObject().put("type", "localImage").put("path", "C:\\Users\\me\\.codex\\images\\" + computer.screenshot()))));
            default -> throw new IllegalArgumentException("unknown computer step " + what);
        }
        System.out.println("computer replies so far: " + computer.replies);
    }

    static void show(String step, MainActivity activity) {
        System.out.println("== " + step + " ==\n" + Phone.texts(activity));
    }

    /** Draws the activity, and the dialog on top if one shows, to target/screen.png. */
    static void draw(MainActivity activity) throws Exception {
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) { System.out.println("(no PNG: Robolectric's native graphics don't load on this machine)"); return; }
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels, height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = Phone.dialog();
        if (dialog != null) {
            canvas.drawColor(0x88000000);
            View top = dialog.getWindow().getDecorView();
            top.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height * 9 / 10, View.MeasureSpec.AT_MOST));
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            canvas.translate(width / 20f, (height - top.getMeasuredHeight()) / 2f); top.draw(canvas);
        }
        Path out = Path.of("target", "screen.png"); Files.createDirectories(out.getParent());
        try (FileOutputStream file = new FileOutputStream(out.toFile())) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, file); }
        System.out.println("screen drawn to " + out.toAbsolutePath());
    }
}
