package com.sr.resounding.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sr.resounding.GameActivity;
import com.sr.resounding.GameBoardRenderer;
import com.sr.resounding.GameSurfaceView;
import com.sr.resounding.R;
import com.sr.resounding.mesh.NoteBlockMeshEx;
import com.sr.resounding.mesh.StaffNotesMeshEx;
import com.sr.resounding.mesh.WallMeshEx;
import com.sr.resounding.objects.Game;
import com.sr.resounding.objects.Marble;
import com.sr.resounding.objects.NoteBlock;
import com.sr.resounding.objects.Note;
import com.sr.resounding.objects.RoundConfig;
import com.sr.resounding.objects.SceneObject;
import com.sr.resounding.util.Geometry;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone (its screen, touchscreen, speaker and the GL thread's driver), since no
 * device, GPU or EGL can be had here. Under Robolectric it launches GameActivity as a user would,
 * plays the GL thread's part by queueing onSurfaceCreated, onSurfaceChanged and, every 16.7 ms of
 * real time as on a 60 Hz display, onDrawFrame through queueEvent (so frames and touches run in
 * order on the one GL thread), idles the main looper after each frame, and plays the touchscreen
 * and the lifecycle from typed commands, one per line, read from the file named by the system
 * property "commands" or else from stdin:
 * <pre>
 *   tap X Y | swipe X1 Y1 X2 Y2 | wait MS | pause | resume | surface-lost | views | quit
 * </pre>
 * X and Y are screen pixels; views prints the view tree and, in a round, the marbles and walls.
 * As things happen it prints what a player would notice: state changes, sounds (by resource name),
 * preferences written, the how-to-play page, the board's note blocks, round, score, walls, melody
 * progress, time left, and any exception with its stack trace. Tests drive it through the same
 * methods, with it as a rule that launches the app and quits it.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone extends ExternalResource {
    private static final long FRAME_NS = 1_000_000_000 / 60;
    private static Phone current;

    private final List<String> printed = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private long startTime;
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private GameSurfaceView surfaceView;
    private GameBoardRenderer renderer;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private boolean paused;
    private long downTime;

    // What was last printed, so only changes are.
    private Game.State state;
    private RoundConfig round;
    private boolean pageShown;
    private int score, wallsUsed, wallsOnBoard, melody;
    private String timeLeft;

    /**
     * The start: runs the commands and fails if the app threw. Between commands, as while one is
     * being typed, the display goes on drawing frames.
     */
    @Test
    public void play() throws Exception {
        launch();
        String file = System.getProperty("commands", "");
        BufferedReader in = new BufferedReader(file.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(file));
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                }
            } catch (IOException e) {
                report(e);
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        String command;
        do {
            command = commands.poll(FRAME_NS, TimeUnit.NANOSECONDS);
            if (command == null) {
                frame();
            }
        } while (command == null || run(command));
        quit();
    }

    @Override
    protected void before() {
        launch();
    }

    @Override
    protected void after() {
        quit();
    }

    public void launch() {
        current = this;
        startTime = System.currentTimeMillis();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> report(error));
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        surfaceView = (GameSurfaceView) content.getChildAt(0);
        renderer = surfaceView.getRenderer();
        SharedPreferences preferences = activity.getSharedPreferences("RESOUNDING", Context.MODE_PRIVATE);
        preferenceListener = (sp, key) -> print("preference " + key + " = " + sp.getAll().get(key));
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        print("screen " + width() + " x " + height());
        createSurface();
        frame();
    }

    /** Runs one command; false once it is quit. */
    public boolean run(String command) {
        String[] words = command.trim().split("\\s+");
        switch (words[0]) {
            case "":
                break;
            case "tap":
                tap(number(words, 1), number(words, 2));
                break;
            case "swipe":
                swipe(number(words, 1), number(words, 2), number(words, 3), number(words, 4));
                break;
            case "wait":
                waitMs((long) number(words, 1));
                break;
            case "pause":
                pause();
                break;
            case "resume":
                resume();
                break;
            case "surface-lost":
                print("surface lost");
                createSurface();
                frame();
                break;
            case "views":
                views(activity.getWindow().getDecorView(), "");
                printBoard();
                break;
            case "quit":
                return false;
            default:
                if (!words[0].startsWith("#")) {
                    print("unknown command: " + command);
                }
        }
        return true;
    }

    /** Closes the app, which ends its GL thread; throws if the app threw meanwhile. */
    public void quit() {
        print("quit");
        controller.pause().stop().destroy();
        ShadowGLSurfaceView.reset();
        if (!errors.isEmpty()) {
            throw new AssertionError(errors.size() + " exception(s), the first: " + errors.get(0), errors.get(0));
        }
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** A finger drawn from one point to the other over ten moves, a frame between each. */
    public void swipe(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            frame();
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frame();
        printAim();
    }

    /** Frames at a 60 Hz display's pace for ms of real time (Robolectric's SystemClock stands still). */
    public void waitMs(long ms) {
        long start = System.nanoTime();
        for (long frame = 1; System.nanoTime() - start < ms * 1_000_000; frame++) {
            frame();
            sleepUntil(start + Math.min(frame * FRAME_NS, ms * 1_000_000));
        }
    }

    /** The app leaves the screen; the GL thread draws no frames until it comes back. */
    public void pause() {
        print("pause");
        controller.pause();
        paused = true;
        idle();
    }

    /**
     * The app comes back. GLSurfaceView releases its EGL context on pause by default, so the
     * renderer gets a new surface, as on a phone.
     */
    public void resume() {
        print("resume");
        controller.resume();
        paused = false;
        idle();
        createSurface();
        frame();
    }

    public GameBoardRenderer renderer() {
        return renderer;
    }

    public Game game() {
        return renderer.getGame();
    }

    /** Whether the staff shows the melody's note at index as marked. */
    public boolean staffNoteMarked(int index) {
        StaffNotesMeshEx staff = (StaffNotesMeshEx) ((SceneObject) field(renderer, "staffNotes")).getMeshEx();
        float[] vertices = field(staff, "vertices");
        // Six floats a vertex, four vertices a note; the flag is a vertex's sixth float.
        return vertices[index * 24 + 5] == 1;
    }

    public GameActivity activity() {
        return activity;
    }

    public List<String> printed() {
        return printed;
    }

    public int width() {
        return surfaceView.getWidth();
    }

    public int height() {
        return surfaceView.getHeight();
    }

    /** Screen pixel x of board point x (the camera's view, as PROJECT.md gives it). */
    public float px(float x) {
        return width() / 2f + x * height() / 380f;
    }

    /** Screen pixel y of board point z. */
    public float py(float z) {
        return (z + 200) * height() / 380f;
    }

    /** A private field of the game's objects, for what the screen shows but the code keeps. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private void createSurface() {
        onGlThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width(), height());
        });
    }

    private void frame() {
        if (!paused) {
            onGlThread(() -> renderer.onDrawFrame(null));
        }
        idle();
        observe();
    }

    /** Runs the job on the GL thread after whatever is queued there, and waits for it. */
    private void onGlThread(Runnable job) {
        CountDownLatch done = new CountDownLatch(1);
        surfaceView.queueEvent(() -> {
            try {
                job.run();
            } catch (Throwable error) {
                report(error);
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(30, TimeUnit.SECONDS)) {
                throw new AssertionError("the GL thread stopped");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        try {
            activity.dispatchTouchEvent(event);
        } catch (RuntimeException error) {
            report(error);
        }
        event.recycle();
        idle();
    }

    private void idle() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException error) {
            report(error);
        }
    }

    private void observe() {
        boolean shown = activity.findViewById(R.id.how_to_play_ll) != null;
        if (shown != pageShown) {
            pageShown = shown;
            print(shown ? "how-to-play page shown" : "how-to-play page closed");
        }
        Game game = game();
        if (game == null) {
            return;
        }
        if (game.getState() != state) {
            state = game.getState();
            print("state " + state);
            if (state == Game.State.HIGH_SCORE) {
                print("score " + game.getScore() + ", best before " + game.getHighScore());
            }
        }
        if (state == Game.State.ROUND_START && game.getCurrentRound() != round) {
            round = game.getCurrentRound();
            printRound(game);
        }
        if (!inRound(game)) {
            return;
        }
        if (game.getScore() != score) {
            score = game.getScore();
            print("score " + score);
        }
        List<?> walls = field(renderer, "walls");
        if (game.wallsUsed != wallsUsed || walls.size() != wallsOnBoard) {
            wallsUsed = game.wallsUsed;
            wallsOnBoard = walls.size();
            print("walls used " + wallsUsed + ", on the board " + wallsOnBoard);
        }
        if (game.getNoteSequence() != null && game.getNoteSequence().getSequencePointer() != melody) {
            melody = game.getNoteSequence().getSequencePointer();
            print("melody " + melody + "/" + game.getCurrentRound().getNotes().size());
        }
        if (game.getState() == Game.State.RUNNING && game.getOptions().hasRoundTimer()) {
            String left = renderer.getTimerString(Math.max(game.roundTime, 0));
            if (timeLeft == null || !left.substring(0, 4).equals(timeLeft.substring(0, 4))) {
                print("time left " + left);
            }
            timeLeft = left;
        }
    }

    private void printRound(Game game) {
        StringBuilder notes = new StringBuilder();
        for (Note note : game.getCurrentRound().getNotes()) {
            notes.append(' ').append(note.getPitch());
        }
        print("round " + game.getRoundNumber() + " of " + game.getGameMode() + ": "
                + game.getCurrentRound().getName() + ", melody" + notes);
        for (NoteBlock block : game.getNoteSequence().getNoteBlocks()) {
            Geometry.Point base = ((NoteBlockMeshEx) block.getMeshEx()).getSideBase();
            String where;
            switch (block.getInnerFace()) {
                case RIGHT:
                    where = span("left edge, z", base.z - 36, base.z);
                    break;
                case LEFT:
                    where = span("right edge, z", base.z, base.z + 36);
                    break;
                case FRONT:
                    where = span("top edge, x", base.x, base.x + 36);
                    break;
                default:
                    where = span("bottom edge, x", base.x - 36, base.x);
            }
            print("  block " + block.getNote().getPitch() + " on the " + where);
        }
        printAim();
    }

    private static String span(String edge, float from, float to) {
        return String.format(Locale.ROOT, "%s %.0f..%.0f", edge, from, to);
    }

    private void printAim() {
        Game game = game();
        if (game != null && (game.getState() == Game.State.ROUND_INIT || game.getState() == Game.State.ROUND_START)) {
            printMarbles();
        }
    }

    private void printMarbles() {
        Marble[] marbles = field(renderer, "marbles");
        for (Marble marble : marbles) {
            Geometry.Vector position = marble.getOrientation().getPosition();
            Geometry.Vector velocity = marble.getPhysics().getVelocity();
            print(String.format(Locale.ROOT, "  marble at (%.1f, %.1f) heading %.1f degrees",
                    position.x, position.z, Math.toDegrees(Math.atan2(velocity.x, velocity.z))));
        }
    }

    /** Whether a game's board is on the screen: not the menus nor the high score screen. */
    private static boolean inRound(Game game) {
        return game.getOptions() != null && game.getState() != Game.State.MAIN_MENU
                && game.getState() != Game.State.HIGH_SCORE && !game.getState().name().startsWith("OPTIONS");
    }

    /** The marbles and walls on the board, during a round. */
    private void printBoard() {
        if (game() == null || !inRound(game())) {
            return;
        }
        printMarbles();
        List<SceneObject> walls = field(renderer, "walls");
        for (SceneObject wall : walls) {
            WallMeshEx mesh = (WallMeshEx) wall.getMeshEx();
            print(String.format(Locale.ROOT, "  wall from (%.1f, %.1f) to (%.1f, %.1f)",
                    mesh.getStart().x, mesh.getStart().z, mesh.getEnd().x, mesh.getEnd().z));
        }
    }

    private void views(View view, String indent) {
        String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        print(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight()
                + " at " + at[0] + "," + at[1]);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private synchronized void print(String line) {
        long ms = System.currentTimeMillis() - startTime;
        printed.add(line);
        System.out.println(String.format(Locale.ROOT, "[%7.2f s] %s", ms / 1000.0, line));
    }

    private synchronized void report(Throwable error) {
        errors.add(error);
        print("exception: " + error);
        error.printStackTrace(System.out);
    }

    private static float number(String[] words, int index) {
        return Float.parseFloat(words[index]);
    }

    private static void sleepUntil(long nanoTime) {
        long ns = nanoTime - System.nanoTime();
        if (ns > 0) {
            try {
                Thread.sleep(ns / 1_000_000, (int) (ns % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The phone's speaker: Robolectric's SoundPool shadow, which records what plays, with a stream
     * of its own for each play, so a stop finds its sound; it prints sounds as they start and
     * music (a looping sound) as it stops.
     */
    @Implements(SoundPool.class)
    public static class Speaker extends ShadowSoundPool {
        private final Map<Integer, Integer> resources = new HashMap<>();
        private final Map<Integer, Integer> streams = new HashMap<>();
        private final Map<Integer, Integer> loops = new HashMap<>();
        private int nextStream;

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            int soundId = super.load(context, resId, priority);
            resources.put(soundId, resId);
            return soundId;
        }

        @Implementation
        @Override
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
            super._play(soundId, left, right, priority, loop, rate);
            int stream = ++nextStream;
            streams.put(stream, soundId);
            loops.put(stream, loop);
            if (current != null) {
                current.print((loop == 0 ? "sound " : "music ") + name(soundId));
            }
            return stream;
        }

        @Implementation
        protected void stop(int streamId) {
            Integer soundId = streams.get(streamId);
            if (current != null && soundId != null && loops.get(streamId) != 0) {
                current.print("music stopped: " + name(soundId));
            }
        }

        private String name(int soundId) {
            Integer resId = resources.get(soundId);
            return resId == null || resId == 0 ? "(no sound)"
                    : current.activity.getResources().getResourceEntryName(resId);
        }
    }
}
