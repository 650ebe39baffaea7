/*
 * Draws a Game Boy Advance picture and a pause menu on a virtual canvas whose short side is always
 * 1080 units. Frames passed to submitFrame are copied into a shared buffer under frameLock. onDraw
 * later copies that buffer into a 240x160 bitmap under the same lock and scales it up, and
 * historyThumbnailPng reads the same buffer. setMenu and setMetrics only store state that onDraw
 * and drawMenu render, so their effect shows on the next redraw.
 */
package com.lorbelio.fcemulator.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.Locale;

public final class GameBoyAdvanceView extends View {
    public interface MenuActionListener {
        void onMenuAction(int action);
    }

    /**
     * Number of rows drawn by drawMenu; setMenu clamps selections into 0..MENU_COUNT-1.
     */
    public static final int MENU_COUNT = 5;
    private final Context appContext;
    private final Game game;
    private final String consoleName;
    private final MenuActionListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Guards pending, frameWidth and frameHeight, which submitFrame writes and onDraw and
     * historyThumbnailPng read.
     */
    private final Object frameLock = new Object();
    /**
     * Sized to the largest accepted frame; a smaller frame fills only its top-left corner, and
     * frameSource crops to it.
     */
    private final Bitmap frame = Bitmap.createBitmap(240, 160,
            Bitmap.Config.ARGB_8888);
    /**
     * Holds the last submitted frame packed row after row with a stride equal to its width, so
     * only the first frameWidth*frameHeight entries matter.
     */
    private final int[] pending = new int[240 * 160];
    private final Rect frameSource = new Rect();
    private final RectF frameTarget = new RectF();
    /**
     * The 3:2 shape used to fit the picture into the virtual canvas.
     */
    private final float pictureAspectRatio = 240.0f / 160.0f;
    private boolean menuVisible;
    private int menuSelection;
    private int frameWidth;
    private int frameHeight;
    private String metrics;
    /**
     * Virtual canvas size in layout units; these defaults stay until the view has a nonzero size.
     */
    private float canvasWidth = 1920.0f;
    private float canvasHeight = 1080.0f;

    public GameBoyAdvanceView(Context context, Game game, MenuActionListener listener) {
        super(context);
        appContext = context.getApplicationContext();
        this.game = game;
        consoleName = "Game Boy Advance";
        this.listener = listener;
        metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…");
        setBackgroundColor(Color.BLACK);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setKeepScreenOn(true);
        setContentDescription(AppLanguage.gameTitle(context, game)
                + " Game Boy Advance"
                + t(" 游戏画面", " game screen"));
    }

    /** 拷贝当前帧并编码为 PNG 缩略图；还没有帧时返回 null。 */
    @Nullable
    public byte[] historyThumbnailPng() {
        int width;
        int height;
        int[] snapshot;
        // The copy is taken under the lock and encoded after releasing it, so PNG encoding does
        // not hold up submitFrame or onDraw.
        synchronized (frameLock) {
            width = frameWidth;
            height = frameHeight;
            if (width <= 0 || height <= 0) return null;
            snapshot = new int[width * height];
            System.arraycopy(pending, 0, snapshot, 0, snapshot.length);
        }
        return SaveHistoryThumbnail.png(snapshot, width, height);
    }

    /**
     * Any frame that is empty, larger than 240x160, null or shorter than width*height is dropped
     * without notice; a 240x160 frame needs at least 38400 ints, and entries beyond width*height
     * are ignored.
     */
    public void submitFrame(int[] pixels, int width, int height) {
        if (width <= 0 || width > 240 || height <= 0 || height > 160
                || pixels == null || pixels.length < width * height) return;
        synchronized (frameLock) {
            System.arraycopy(pixels, 0, pending, 0, width * height);
            frameWidth = width;
            frameHeight = height;
        }
        // postInvalidateOnAnimation may be called off the UI thread and schedules a redraw for the
        // next display frame.
        postInvalidateOnAnimation();
    }

    /**
     * Only stores the text, which appears in the menu on the next redraw; bytes become MiB by
     * dividing by 1048576, so 52428800 bytes shows as 50.0 MiB.
     */
    public void setMetrics(double fps, int underruns, long missed, long nativeMemoryBytes) {
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        metrics = String.format(Locale.US,
                t("%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB",
                "%.1f FPS · underruns %d · missed %d · memory %.1f MiB"),
                fps, underruns, missed,
                nativeMemoryBytes / (1024.0 * 1024.0));
    }

    public void setMenu(boolean visible, int selection) {
        menuVisible = visible;
        // Clamps to 0..4, so -1 becomes 0 and 9 becomes 4.
        menuSelection = Math.max(0, Math.min(MENU_COUNT - 1, selection));
        // invalidate must run on the UI thread, unlike the postInvalidateOnAnimation used by
        // submitFrame.
        invalidate();
    }

    /**
     * Gives the virtual canvas the view's aspect ratio with the short side at 1080: a 1280x720
     * view gives 1920x1080, and a 1080x2340 portrait view gives 1080x2340.
     */
    private void syncCanvas() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before layout the previous or default size is kept.
        if (viewWidth <= 0 || viewHeight <= 0) return;
        if (viewWidth >= viewHeight) {
            canvasWidth = 1080.0f * viewWidth / viewHeight;
            canvasHeight = 1080.0f;
        } else {
            canvasWidth = 1080.0f;
            canvasHeight = 1080.0f * viewHeight / viewWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        syncCanvas();
        // Because the canvas has the view's aspect ratio, both ratios are nearly equal and the
        // centring offset is about zero; a 1280x720 view gets scale 0.667.
        float scale = Math.min(getWidth() / canvasWidth,
                getHeight() / canvasHeight);
        canvas.save();
        canvas.translate((getWidth() - canvasWidth * scale) * 0.5f,
                (getHeight() - canvasHeight * scale) * 0.5f);
        canvas.scale(scale, scale);
        canvas.drawColor(Color.BLACK);

        int width;
        int height;
        // Copying under the lock keeps a frame submitted mid-draw from being half written into the
        // bitmap; the stride equals width, matching how submitFrame packs rows.
        synchronized (frameLock) {
            width = frameWidth;
            height = frameHeight;
            if (width > 0 && height > 0) {
                frame.setPixels(pending, 0, width, 0, 0, width, height);
            }
        }
        if (width > 0 && height > 0) {
            // Fits a 3:2 box in the canvas. For 1920x1080, gameHeight is min(1280, 1080) = 1080,
            // gameWidth is 1620 and left is 150. A 1080x2340 canvas gets a 1080x720 box with top
            // 810.
            float gameHeight = Math.min(canvasWidth / pictureAspectRatio, canvasHeight);
            float gameWidth = gameHeight * pictureAspectRatio;
            float left = canvasWidth * 0.5f - gameWidth * 0.5f;
            float top = canvasHeight * 0.5f - gameHeight * 0.5f;
            // The source covers only the submitted size, so a smaller frame is stretched over the
            // whole 3:2 box.
            frameSource.set(0, 0, width, height);
            frameTarget.set(left, top, left + gameWidth, top + gameHeight);
            // Without filtering, pixels stay sharp when scaled up.
            paint.setFilterBitmap(false);
            canvas.drawBitmap(frame, frameSource, frameTarget, paint);
        }

        // The menu is drawn over the picture in the same scaled coordinates.
        if (menuVisible) drawMenu(canvas);
        canvas.restore();
    }

    /**
     * Darkens the whole canvas, then draws a panel at most 1060x850 with at least 20 units of
     * margin per side. Rows start 175 units below its top and are 128 apart, so the fifth ends 795
     * units down, inside an 850-unit panel.
     */
    private void drawMenu(Canvas canvas) {
        // englishSource picks the label set, and each label then goes through AppLanguage.rendered
        // before drawing.
        String[][] items = AppLanguage.INSTANCE.englishSource(appContext) ? new String[][]{
                {"Save", "Save progress and continue"},
                {"Load", "Load the latest local save"},
                {"Save and Exit", "Save and return to the library"},
                {"Exit without Saving", "Keep the cartridge save only"},
                {"Resume", "Close the menu"}
        } : new String[][]{
                {"保存存档", "保存当前进度并继续"},
                {"加载存档", "加载本机最近存档"},
                {"保存并退出", "保存后返回游戏库"},
                {"不保存退出", "只保留卡带存档"},
                {"继续游戏", "关闭菜单"}
        };
        paint.setColor(Color.argb(215, 0, 0, 0));
        canvas.drawRect(0, 0, canvasWidth, canvasHeight, paint);
        float width = Math.min(1060.0f, canvasWidth - 40.0f);
        float height = Math.min(850.0f, canvasHeight - 40.0f);
        float left = (canvasWidth - width) / 2.0f;
        float top = (canvasHeight - height) / 2.0f;
        paint.setColor(Color.rgb(25, 27, 29));
        canvas.drawRoundRect(left, top, left + width, top + height,
                28, 28, paint);
        text(canvas, consoleName + t(" 游戏菜单", " Game Menu"),
                left + 55.0f, top + 90.0f, 38.0f, true, Color.WHITE);
        for (int i = 0; i < items.length; i++) {
            float y = top + 175.0f + i * 128.0f;
            paint.setColor(i == menuSelection ? Color.rgb(45, 116, 82)
                    : Color.rgb(48, 51, 54));
            canvas.drawRoundRect(left + 55.0f, y, left + width - 55.0f,
                    y + 108.0f, 14, 14, paint);
            // Row 3, exit without saving, is drawn in red text.
            text(canvas, AppLanguage.INSTANCE.rendered(appContext, items[i][0]),
                    left + 90.0f, y + 48.0f, 26.0f,
                    true, i == 3 ? Color.rgb(255, 145, 135) : Color.WHITE);
            text(canvas, AppLanguage.INSTANCE.rendered(appContext, items[i][1]),
                    left + 90.0f, y + 82.0f, 17.0f,
                    false, Color.rgb(185, 191, 194));
        }
        // The controls hint sits between the title and the first row, 130 units below the panel
        // top.
        text(canvas, t(
                        "手柄：L1 菜单 · R1 START · L2/R2 为 GBA 的 L/R · 下键 B · 右键 A · SELECT 键 SELECT",
                        "Pad: L1 menu · R1 START · L2/R2 are the GBA's L/R · bottom B · right A · SELECT is Select"),
                left + 55.0f, top + 130.0f, 17.0f, false,
                Color.rgb(185, 191, 194));
        // Telemetry sits 45 units under the panel's bottom edge, so it shows only while the menu
        // is open.
        text(canvas, metrics, left + 55.0f, top + height + 45.0f, 17.0f,
                false, Color.rgb(160, 166, 170));
    }

    /**
     * Sets color, size and typeface on every call because onDraw and drawMenu share one Paint.
     */
    private void text(Canvas canvas, String value, float x, float y,
                      float size, boolean bold, int color) {
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Chooses between the Chinese and English string through AppLanguage.text, using the
     * application context.
     */
    private String t(String chinese, String english, Object... values) {
        return AppLanguage.text(appContext, chinese, english, values);
    }
}
