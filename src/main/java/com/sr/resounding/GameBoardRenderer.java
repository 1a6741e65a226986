/*
 * Runs an OpenGL ES 2.0 marble-and-notes game as a GLSurfaceView renderer, holding one Game whose
 * State decides what each frame updates and draws. onDrawFrame measures wall-clock time. moveFrame
 * spends that time in fixed 60-per-second steps that move the marbles (updateScene) and tick the
 * shared timedEvents list. The state switch then draws the menus, the board or the event texts.
 * Touches arrive through handleTouch and handleDrag: menu touches fire Button handlers that change
 * state or write SharedPreferences, and drags during RUNNING become walls clipped to the field. A
 * round passes through ROUND_INIT, ROUND_START, RUNNING and ROUND_END, then advanceRound builds
 * the next round or shows HIGH_SCORE.
 */
package com.sr.resounding;

import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sr.resounding.graphics.Material;
import com.sr.resounding.graphics.Texture;
import com.sr.resounding.lighting.DirectionalLight;
import com.sr.resounding.lighting.PointLight;
import com.sr.resounding.mesh.BillboardMeshEx;
import com.sr.resounding.mesh.BoardMeshEx;
import com.sr.resounding.mesh.BoundaryMeshEx;
import com.sr.resounding.mesh.CharacterSet;
import com.sr.resounding.mesh.ColorTextMeshEx;
import com.sr.resounding.mesh.MarbleMeshEx;
import com.sr.resounding.mesh.NoteBlockMeshEx;
import com.sr.resounding.mesh.StaffNotesMeshEx;
import com.sr.resounding.mesh.TextMeshEx;
import com.sr.resounding.mesh.WallMeshEx;
import com.sr.resounding.objects.Billboard;
import com.sr.resounding.objects.Boundary;
import com.sr.resounding.objects.Button;
import com.sr.resounding.objects.ButtonTouchEvent;
import com.sr.resounding.objects.Camera;
import com.sr.resounding.objects.CharacterConfig;
import com.sr.resounding.objects.Cube;
import com.sr.resounding.objects.Game;
import com.sr.resounding.objects.Marble;
import com.sr.resounding.objects.Note;
import com.sr.resounding.objects.NoteBlock;
import com.sr.resounding.objects.NoteConfig;
import com.sr.resounding.objects.NoteSequence;
import com.sr.resounding.objects.Options;
import com.sr.resounding.objects.Physics;
import com.sr.resounding.objects.RoundConfig;
import com.sr.resounding.objects.SceneObject;
import com.sr.resounding.objects.Sound;
import com.sr.resounding.objects.StaffNotes;
import com.sr.resounding.objects.Text;
import com.sr.resounding.objects.WallCollision;
import com.sr.resounding.program.BillboardShaderProgram;
import com.sr.resounding.program.BoardShaderProgram;
import com.sr.resounding.program.BoundaryShaderProgram;
import com.sr.resounding.program.ColorTextShader;
import com.sr.resounding.program.NoteBlockShaderProgram;
import com.sr.resounding.program.ShaderProgram;
import com.sr.resounding.program.SphereShaderProgram;
import com.sr.resounding.program.StaffNoteShaderProgram;
import com.sr.resounding.timed_events.ActiveTextureEvent;
import com.sr.resounding.timed_events.EventChain;
import com.sr.resounding.timed_events.NoteEvent;
import com.sr.resounding.timed_events.StaffNoteEvent;
import com.sr.resounding.timed_events.TextEvent;
import com.sr.resounding.timed_events.TimedEvent;
import com.sr.resounding.timed_events.WaitEvent;
import com.sr.resounding.util.Geometry;
import com.sr.resounding.util.XmlUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls the three Renderer callbacks on its GL thread. The public handleTouch,
 * handleDrag, onPause and onResume methods read and change the same fields, and nothing here
 * synchronizes them.
 */
public class GameBoardRenderer implements GLSurfaceView.Renderer {
    /**
     * Fixed update rate: moveFrame runs one simulation step for every 1000/60 ≈ 16.67 ms of real
     * time, however often frames are drawn.
     */
    private static final float FPS = 60;
    /**
     * World-space distance below which updateScene bounces a marble off a wall and removes the
     * wall. The distance is measured from the marble's next position to the line of the face it is
     * heading at. A marble still farther away is left alone until a later step.
     */
    private static final float COLLISION_TOLERANCE = 1;

    SphereShaderProgram sphereShaderProgram;
    BoardShaderProgram boardShaderProgram;
    /**
     * Maps a sample id to its Sound. The load-complete listener set in createSoundPool plays and
     * removes the entry whose id is a key here. initializeSounds replaces it with an empty map.
     */
    HashMap<Integer, Sound> soundMap;
    /**
     * Iterator over timedEvents used while moveFrame ticks them, so finished events are removed
     * through it without a ConcurrentModificationException.
     */
    private ListIterator<TimedEvent> timedEventIt;

    /**
     * Walls the player has drawn this round. Each wall bounces a marble once: updateScene then
     * frees its buffers and drops it. resetBoard empties the list between rounds.
     */
    private List<SceneObject> walls;
    private Game game;
    private Camera camera;
    /**
     * One entry per marble, sized from the marble count option. createMarbles fills entries only
     * for counts 1 to 3, and renderScene skips null entries.
     */
    private Marble[] marbles;
    private DirectionalLight overheadLight;
    private PointLight[] pointLights;

    /**
     * Per-pitch configuration loaded once from XML, including the block textures that note blocks
     * are drawn with.
     */
    HashMap<Note.Pitch, NoteConfig> noteConfigurations;
    /**
     * Round lists keyed by game mode id. The five keys match the game_mode strings that the GAME
     * MODE option buttons store, and the start button looks a list up with game.getId().
     */
    HashMap<String, List<RoundConfig>> gameTypeConfigurations;

    //Text overlays
    Text endScoreLabel;
    Text endScore;
    Text highScoreLabel;
    Text highScore;
    Text highScoreMsg;
    Text scoreText;
    Text timerText;
    Text readyText;
    Text comment;
    Text goText;
    Text timeScoreLabel;
    Text timeScore;
    Text wallScoreLabel;
    Text wallScore;
    Text rhythmScoreLabel;
    Text rhythmScore;
    Text roundStartText;
    Text gameModeText;

    /**
     * Shows the game mode title for 3000 ms. It is built when START GAME is pressed and started
     * again at every ROUND_INIT.
     */
    TimedEvent gameModeTextEvent;

    /**
     * Texts on screen because of running TextEvents. Every TextEvent is handed this list, and
     * renderEventTexts draws whatever it holds. initializeMainMenu replaces it with a new list.
     */
    List<Text> eventTextList;

    private SceneObject board;
    private SceneObject boundary;
    /**
     * Inner playing rectangle in world x and z. Its top is the smaller z, which is the side shown
     * at the top of the screen, and its bottom is the larger z, so pointInBounds tests top < z <
     * bottom. Boundary and note collisions compare against these exact values.
     */
    private Boundary bounds;

    /**
     * The staff background and the notes drawn on it. advanceRound swaps the notes each round, and
     * StaffNoteEvents mark them during the count-in.
     */
    private StaffNotes staffNotes;
    private Billboard staff;

    private Sound bgMusic;

    private Button optionsButton;
    private Button startButton;
    private Button howToPlayButton;
    private Text titleText;

    private List<Button> optionsMenuButtons;
    private List<Button> gameModeOptionsButtons;
    private List<Button> marbleCountOptionsButtons;
    private List<Button> gameTimerOptionsButtons;
    private List<Button> bgMusicOptionsButtons;

    private SoundPool soundPool;

    private CharacterSet blockCharset;
    private CharacterSet futureCharset;
    private CharacterSet karmaArcadeCharset;

    private Texture boardTexture;

    /**
     * The four count-in chains for the coming round: round/READY/GO texts, note sounds, block
     * lighting and staff marks. The start button or advanceRound builds them, and ROUND_INIT
     * starts all four together. Each chain opens with the same 1000 ms wait and gives every note
     * the same duration.
     */
    EventChain roundStartTextChain;
    EventChain roundStartSoundChain;
    EventChain roundStartNoteBlockChain;
    EventChain roundStartStaffNoteChain;

    /**
     * Every text and button created by this class. setupCamera turns each one to face the camera
     * whenever the surface size changes.
     */
    List<Billboard> billboards;

    private int xViewOffset;
    private int yViewOffset;
    private int viewWidth;
    private int viewHeight;

    /**
     * Wall-clock time of the last frame in ms, taken from System.currentTimeMillis.
     */
    private long currentTime;
    private float msPerFrame = 1000.0f/FPS;
    /**
     * Real time in ms not yet spent on simulation steps. moveFrame adds each frame's elapsed time,
     * subtracts msPerFrame per step and carries the remainder to the next frame.
     */
    private float updateTime;
    /**
     * Milliseconds between the two most recent frames; it is 0 on the first frame.
     */
    private long elapsedTime;
    /**
     * False until the first frame. Without it, that frame would measure the whole time since the
     * epoch, because currentTime starts at 0.
     */
    private boolean timeInitialized;
    private boolean cameraMoved;
    /**
     * Pending timed events such as waits, texts, sounds and texture changes. moveFrame ticks them
     * and removes finished ones. ROUND_START and ROUND_END both wait for this list to be empty.
     */
    private List<TimedEvent> timedEvents;
    /**
     * Supplies the Android Context for resources, preferences and the activity.
     */
    private GameSurfaceView surfaceView;

    /**
     * Only the timing fields and lists are set up here. GL objects are built later in
     * onSurfaceCreated, which runs with a live GL context.
     */
    public GameBoardRenderer(GameSurfaceView surfaceView){
        this.timedEvents = new ArrayList<TimedEvent>();
        this.updateTime = this.currentTime = this.elapsedTime = 0;
        this.timeInitialized = false;
        this.msPerFrame = 1000.0f/FPS;

        this.billboards = new ArrayList<Billboard>();
        this.surfaceView = surfaceView;
    }

    /**
     * Called whenever GLSurfaceView creates a GL context, including when the app returns to the
     * foreground; shader, texture and buffer handles from an earlier context are no longer valid.
     * During a round, the existing game objects are kept and bound to new GL resources. In any
     * other state, the game starts over at the main menu.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        // Depth testing with GL_LESS and back-face culling apply to all drawing; the render
        // methods only switch blending on and off.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // Only the four in-round states keep the current Game. With no game yet, or in MAIN_MENU,
        // HIGH_SCORE or an options screen, a new Game starts at MAIN_MENU.
        if(game == null || (game.getState() != Game.State.RUNNING &&
                game.getState() != Game.State.ROUND_START && game.getState() != Game.State.ROUND_END
                && game.getState() != Game.State.ROUND_INIT)){
            game = new Game(Game.State.MAIN_MENU);
            // Order matters here. The character sets must exist before the menus build their
            // texts, and createSoundPool must run before initializeSounds and
            // initGameConfiguration load samples into the pool.
            initializeTextEngine();
            initializeMainMenu();
            initializeOptionsMenu();
            createSoundPool();
            initializeSounds();

            // No round can be built without note and mode configuration, so a load failure is
            // rethrown as an unchecked exception and startup fails at this point.
            try{
                initGameConfiguration();
            } catch(Exception ex){
                ex.printStackTrace();
                throw new RuntimeException("Could not load game configuration");
            }
        }
        else{
            // rebuildGame runs first because it recreates the character sets that the menu and
            // high-score texts built next are drawn with.
            rebuildGame();
            initializeMainMenu();
            initializeHighScoreText();
            initializeOptionsMenu();

            // Events queued before the context loss are dropped, so the round resumes without the
            // rest of its count-in or score display.
            timedEvents.clear();
            eventTextList.clear();
            // A round interrupted during its count-in skips the rest of it: the marbles are reset,
            // music restarts if enabled, and play goes straight to RUNNING.
            if(game.getState() == Game.State.ROUND_START || game.getState() == Game.State.ROUND_INIT){
                if(game.getOptions() != null && game.getOptions().playBGMusic()) {
                    bgMusic.play();
                }

                timerText.updateText(getTimerString(game.roundTime));
                resetBoard();
                // The count-in's events were dropped above, so a block it had lit is put out here.
                for(NoteBlock noteBlock : game.getNoteSequence().getNoteBlocks()){
                    noteBlock.setActiveTexture(0);
                }
                game.setState(Game.State.RUNNING);
            }
            else if(game.getState() == Game.State.ROUND_END){
                // A round interrupted while its score was shown moves on at once to the next round
                // or to the high-score screen.
                advanceRound();
            }

            // The clock restarts here. Otherwise the time spent in the background would count as
            // the next frame's elapsed time. It would then be replayed as a burst of simulation
            // steps and drain the round timer.
            currentTime = System.currentTimeMillis();
        }
    }

    /**
     * soundPool must already exist, because the note configurations load their samples into it.
     * Each mode loader is given noteConfigurations, so those are loaded first.
     */
    private void initGameConfiguration() throws Exception{
        noteConfigurations = XmlUtil.loadNoteConfiguration(surfaceView.getContext(), soundPool);

        gameTypeConfigurations = new HashMap<String, List<RoundConfig>>();
        gameTypeConfigurations.put("major_triad", XmlUtil.loadGameModeConfiguration(surfaceView.getContext(), noteConfigurations, "major_triad"));
        gameTypeConfigurations.put("minor_triad", XmlUtil.loadGameModeConfiguration(surfaceView.getContext(), noteConfigurations, "minor_triad"));
        gameTypeConfigurations.put("songs", XmlUtil.loadGameModeConfiguration(surfaceView.getContext(), noteConfigurations, "songs"));
        gameTypeConfigurations.put("major_scales", XmlUtil.loadGameModeConfiguration(surfaceView.getContext(), noteConfigurations, "major_scales"));
        gameTypeConfigurations.put("minor_scales", XmlUtil.loadGameModeConfiguration(surfaceView.getContext(), noteConfigurations, "minor_scales"));
    }

    /**
     * Runs after onSurfaceCreated and again on every size change. The stored width and height set
     * the projection's aspect ratio and the viewport that getWorldCoords unprojects through, so
     * touches map correctly only after this has run.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        setupCamera();
    }

    /**
     * Each frame clears the buffers, measures real time and runs as many fixed steps as that time
     * allows. It then draws for the state those steps left behind. The state is read after
     * moveFrame, so a step that ends a round is drawn in the same frame.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        calculateFrameUpdate();
        moveFrame();

        switch(game.getState()){
            case MAIN_MENU:
                renderMainMenu();
                break;
            case HIGH_SCORE:
                renderHighScore();
                break;
            // ROUND_INIT lasts one frame. It starts the mode title and the four count-in chains
            // into timedEvents, then moves to ROUND_START, where moveFrame waits for timedEvents
            // to empty before switching to RUNNING.
            case ROUND_INIT:
                renderScene();
                this.gameModeTextEvent.start(timedEvents);
                roundStartTextChain.start(timedEvents);
                roundStartSoundChain.start(timedEvents);
                roundStartNoteBlockChain.start(timedEvents);
                roundStartStaffNoteChain.start(timedEvents);
                // The timer shows game.roundTime. Only updateScene counts it down, and updateScene
                // runs only in RUNNING.
                timerText.updateText(getTimerString(game.roundTime));
                renderEventTexts();
                game.setState(Game.State.ROUND_START);
                break;
            case ROUND_START:
                renderScene();
                renderEventTexts();
                break;
            case ROUND_END:
                renderScene();
                renderEventTexts();
                break;
            case OPTIONS:
                renderButtons(optionsMenuButtons);
                break;
            case OPTIONS_GAME_MODE:
                renderButtons(gameModeOptionsButtons);
                break;
            case OPTIONS_MARBLE_COUNT:
                renderButtons(marbleCountOptionsButtons);
                break;
            case OPTIONS_GAME_TIMER:
                renderButtons(gameTimerOptionsButtons);
                break;
            case OPTIONS_BG_MUSIC:
                renderButtons(bgMusicOptionsButtons);
                break;
            // RUNNING and any other unlisted state draw the full scene.
            default:
                renderScene();
                break;
        }
    }

    /**
     * Menu quads and text have transparent pixels, so alpha blending is on while they draw. It is
     * turned off afterwards so the opaque scene stays unblended.
     */
    private void renderButtons(List<Button> buttons){
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        for(Button b : buttons){
            b.draw(camera, overheadLight, pointLights);
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void renderMainMenu(){
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        this.titleText.draw(camera, overheadLight, pointLights);
        this.startButton.draw(camera, overheadLight, pointLights);
        this.optionsButton.draw(camera, overheadLight, pointLights);
        this.howToPlayButton.draw(camera, overheadLight, pointLights);

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void renderHighScore(){
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // When the final score beats game.getHighScore(), the YOU SET A NEW line is drawn as well;
        // otherwise the same texts are drawn without it.
        if(game.getScore() > game.getHighScore()) {
            this.highScoreMsg.draw(camera, overheadLight, pointLights);
            this.highScoreLabel.draw(camera, overheadLight, pointLights);
            this.highScore.draw(camera, overheadLight, pointLights);
            this.endScoreLabel.draw(camera, overheadLight, pointLights);
            this.endScore.draw(camera, overheadLight, pointLights);
            this.comment.draw(camera, overheadLight, pointLights);
        }
        else{
            this.highScoreLabel.draw(camera, overheadLight, pointLights);
            this.highScore.draw(camera, overheadLight, pointLights);
            this.endScoreLabel.draw(camera, overheadLight, pointLights);
            this.endScore.draw(camera, overheadLight, pointLights);
            this.comment.draw(camera, overheadLight, pointLights);
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Draws whatever TextEvents have put in eventTextList, with blending on for the font atlas's
     * transparent edges.
     */
    private void renderEventTexts(){
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        for(Text t : eventTextList){
            t.draw(camera, overheadLight, pointLights);
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The opaque board, boundary and staff are drawn first so the blended staff notes and HUD text
     * can be composited over them. Marbles, walls and note blocks are drawn after blending is
     * turned off.
     */
    private void renderScene(){
        this.board.draw(camera, overheadLight, pointLights);
        this.boundary.draw(camera, overheadLight, pointLights);
        this.staff.draw(camera, overheadLight, pointLights);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            this.staffNotes.draw(camera, overheadLight, pointLights);
            scoreText.draw(camera, overheadLight, pointLights);
            // The timer text is hidden when the round timer option is off.
            if(game.getOptions().hasRoundTimer()) {
                timerText.draw(camera, overheadLight, pointLights);
            }

        GLES20.glDisable(GLES20.GL_BLEND);

        for (SceneObject marble : marbles) {
            if(marble != null) {
                marble.draw(camera, overheadLight, pointLights);
            }
        }

        for(SceneObject wall : walls){
            wall.draw(camera, overheadLight, pointLights);
        }

        for(NoteBlock noteBlock : game.getNoteSequence().getNoteBlocks()){
            noteBlock.draw(camera, overheadLight, pointLights);
        }
    }

    /**
     * Rebuilds the GL side of a round in progress after a context loss. It reloads the fonts and
     * block textures, gives every scene object and text a new shader and textures, and rebuilds
     * each mesh's draw data. Geometry, positions, scores and game state are kept, so this works
     * only after initializeGameBoard and initializeRoundText have run.
     */
    private void rebuildGame(){
        blockCharset = createCharacterSet(R.raw.blocks_font_cfg, R.drawable.blocks_font);
        futureCharset = createCharacterSet(R.raw.future_square_font_cfg, R.drawable.future_square_font);
        karmaArcadeCharset = createCharacterSet(R.raw.karma_arcade_cfg, R.drawable.karma_arcade);

        // Block textures are reloaded for each pitch before the note blocks below fetch them with
        // getBlockTextures.
        for(Iterator<Map.Entry<Note.Pitch, NoteConfig>> iterator = noteConfigurations.entrySet().iterator(); iterator.hasNext();){
            Map.Entry<Note.Pitch, NoteConfig> entry = iterator.next();
            entry.getValue().updateBlockTextures(this.surfaceView.getContext());
        }

        //Update staff components
        ShaderProgram staffShader = new BillboardShaderProgram(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.simple_tex_fragment_shader);
        Texture[][] staffTextures = new Texture[1][];
        staffTextures[0] = new Texture[] {new Texture(surfaceView.getContext(), R.drawable.staff,
                GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE, 0, false) };
        staff.setShader(staffShader);
        staff.setTextures(staffTextures);
        staff.getMeshEx().updateDrawData();

        ShaderProgram staffNotesShader = new StaffNoteShaderProgram(surfaceView.getContext(), R.raw.staff_note_vertex_shader, R.raw.staff_note_fragment_shader);
        Texture[][] staffNotesTextures = new Texture[1][];
        staffNotesTextures[0] = new Texture[] {new Texture(surfaceView.getContext(), R.drawable.notes,
                GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE, 0, false)};
        staffNotes.setShader(staffNotesShader);
        staffNotes.setTextures(staffNotesTextures);
        staffNotes.getMeshEx().updateDrawData();

        //Update board components
        ShaderProgram boardShader = new BoardShaderProgram(surfaceView.getContext());
        Texture[][] textures = new Texture[1][];
        // The board texture repeats in both directions; the boundary, wall and font textures are
        // clamped to the edge.
        textures[0] = new Texture[] { new Texture(surfaceView.getContext(), R.drawable.rpg_bg1, GLES20.GL_REPEAT, GLES20.GL_REPEAT)};
        board.setShader(boardShader);
        board.getMeshEx().updateDrawData();
        board.setTextures(textures);

        //Update boundary components
        ShaderProgram boundaryShader = new BoundaryShaderProgram(surfaceView.getContext(), R.raw.board_vertex_shader, R.raw.board_fragment_shader);
        Texture[][] boundaryTextures = new Texture[][] { new Texture[] { new Texture(surfaceView.getContext(), R.drawable.brick_grey,
                GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE)}};
        boundary.setShader(boundaryShader);
        boundary.getMeshEx().updateDrawData();
        boundary.setTextures(boundaryTextures);

        //Update note block components
        for(NoteBlock nb : game.getNoteSequence().getNoteBlocks()){
            ShaderProgram blockShaderProgram = new NoteBlockShaderProgram(surfaceView.getContext(), R.raw.board_vertex_shader, R.raw.board_fragment_shader);
            // Each block takes the textures of its pitch's configuration, which were reloaded
            // above.
            Texture[][] blockTextures = new Texture[][] { noteConfigurations.get(nb.getNote().getPitch()).getBlockTextures() };
            nb.getMeshEx().updateDrawData();
            nb.setShader(blockShaderProgram);
            nb.setTextures(blockTextures);
        }

        // Marbles are created without textures, so only their shader and mesh data are rebuilt.
        for(SceneObject marble : marbles){
            ShaderProgram marbleShader = new SphereShaderProgram(surfaceView.getContext());
            marble.setShader(marbleShader);
            marble.getMeshEx().updateDrawData();
        }

        for(SceneObject wall : walls){
            ShaderProgram wallShader = new BoundaryShaderProgram(surfaceView.getContext(), R.raw.board_vertex_shader, R.raw.board_fragment_shader);
            Texture[][] wallTextures = new Texture[][] {new Texture[] { new Texture(surfaceView.getContext(), R.drawable.brick_grey,
                    GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE)}};
            wall.getMeshEx().updateDrawData();
            wall.setShader(wallShader);
            wall.setTextures(wallTextures);
        }

        //Score Text
        ShaderProgram scoreTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] scoreTextTextures = new Texture[][]{new Texture[]{futureCharset.getTextureAtlas()}};
        // The score text is regenerated, so its position is recomputed below from the new width.
        scoreText.updateText("SCORE: " + Integer.toString(game.getScore()));
        scoreText.setShader(scoreTextShader);
        scoreText.setTextures(scoreTextTextures);

        TextMeshEx scoreTextMeshEx = (TextMeshEx)scoreText.getMeshEx();
        // The text was created at scale 0.5, so width*0.25 is half its drawn width. Adding that to
        // -90 lines the text up from x = -90; a mesh width of 120 puts the position at -60.
        scoreText.getOrientation().setPosition(new Geometry.Vector(
                -90 + scoreTextMeshEx.getWidth()*0.25f, 5, 153));

        //Timer Text
        ShaderProgram timerTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] timerTextTextures = new Texture[][]{new Texture[]{futureCharset.getTextureAtlas()}};
        timerText.updateText(getTimerString(game.roundTime));
        timerText.setShader(timerTextShader);
        timerText.setTextures(timerTextTextures);

        // Right-aligns the timer at x = 90 by subtracting half its scaled width. A width of 80 at
        // scale 0.5 gives 90 - 20 = 70.
        float offset = ((TextMeshEx)timerText.getMeshEx()).getWidth()*timerText.getOrientation().getScale().x/2.0f;
        timerText.getOrientation().setPosition(new Geometry.Vector(90-offset, 5, 153));

        //Round Start Text
        ShaderProgram gameModeTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] gameModeTextTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.gameModeText.setShader(gameModeTextShader);
        this.gameModeText.setTextures(gameModeTextTextures);

        // roundStartText keeps its current text here; advanceRound sets it before each count-in.
        ShaderProgram roundTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] roundTextTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        roundStartText.setShader(roundTextShader);
        roundStartText.setTextures(roundTextTextures);

        ShaderProgram readyTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] readyTextTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        readyText.updateText("READY");
        readyText.setShader(readyTextShader);
        readyText.setTextures(readyTextTextures);

        ShaderProgram goTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] goTextTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        goText.updateText("GO!");
        goText.setShader(goTextShader);
        goText.setTextures(goTextTextures);

        ShaderProgram timeScoreLabelTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] timeScoreLabelTextTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.timeScoreLabel.setShader(timeScoreLabelTextShader);
        this.timeScoreLabel.setTextures(timeScoreLabelTextTextures);
        this.timeScoreLabel.updateText("Time Bonus");

        ShaderProgram timeScoreShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] timeScoreTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.timeScore.setShader(timeScoreShader);
        this.timeScore.setTextures(timeScoreTextures);
        this.timeScore.updateText("0");

        ShaderProgram wallScoreLabelShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] wallScoreLabelTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.wallScoreLabel.setShader(wallScoreLabelShader);
        this.wallScoreLabel.setTextures(wallScoreLabelTextures);
        this.wallScoreLabel.updateText("Walls Used");

        ShaderProgram wallScoreShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] wallScoreTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.wallScore.setShader(wallScoreShader);
        this.wallScore.setTextures(wallScoreTextures);
        this.wallScore.updateText("0");

        ShaderProgram rhythmScoreLabelShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] rhythmScoreLabelTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.rhythmScoreLabel.setShader(rhythmScoreLabelShader);
        this.rhythmScoreLabel.setTextures(rhythmScoreLabelTextures);
        this.rhythmScoreLabel.updateText("Rhythm Score");

        ShaderProgram rhythmScoreShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] rhythmScoreTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.rhythmScore.setShader(rhythmScoreShader);
        this.rhythmScore.setTextures(rhythmScoreTextures);
        this.rhythmScore.updateText("0");

        ShaderProgram highScoreMsgShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] highScoreMsgTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.highScoreMsg.updateText("YOU  SET  A  NEW");
        this.highScoreMsg.setShader(highScoreMsgShader);
        this.highScoreMsg.setTextures(highScoreMsgTextures);

        ShaderProgram highScoreLabelShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] highScoreLabelTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.highScoreLabel.updateText("HIGH  SCORE");
        this.highScoreLabel.setShader(highScoreLabelShader);
        this.highScoreLabel.setTextures(highScoreLabelTextures);

        ShaderProgram highScoreShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] highScoreTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.highScore.setShader(highScoreShader);
        this.highScore.setTextures(highScoreTextures);

        ShaderProgram endScoreLabelShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] endScoreLabelTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.endScoreLabel.updateText("YOUR  SCORE");
        this.endScoreLabel.setShader(endScoreLabelShader);
        this.endScoreLabel.setTextures(endScoreLabelTextures);

        ShaderProgram endScoreShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] endScoreTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.endScore.setShader(endScoreShader);
        this.endScore.setTextures(endScoreTextures);

        ShaderProgram commentShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] commentTextures = new Texture[][]{new Texture[]{karmaArcadeCharset.getTextureAtlas()}};
        this.comment.updateText("AYYYYYYY");
        this.comment.setShader(commentShader);
        this.comment.setTextures(commentTextures);
    }

    private void updateScene(long elapsedTime){
        //Update state
        game.roundTime -= elapsedTime;
        // roundTime counts down and noteDelta counts up by the same step time, so both stay in
        // game milliseconds even when frames arrive late.
        game.noteDelta += elapsedTime;

        //Check for collisions
        for(int i = 0; i < marbles.length; i++) {
            Marble marble = marbles[i];
            // j starts at i+1, so each pair of marbles is tested once and a collision between them
            // is applied once.
            for(int j = i+1; j < marbles.length; j++) {
                Marble otherMarble = marbles[j];
                Physics.CollisionStatus collisionStatus = marble.getPhysics().checkCollision(marble, otherMarble);
                if(collisionStatus == Physics.CollisionStatus.COLLISION ||
                        collisionStatus == Physics.CollisionStatus.PENETRATING_COLLISION) {
                    marble.getPhysics().applyCollision(marble, otherMarble);
                }
            }

            // boundaryCollision reflects the velocity itself and returns the coordinate of the
            // side that was hit, or 0.0 when none was. A boundary bounce takes priority, so player
            // walls are not tested in that step.
            float collisionWall = boundaryCollision(marble);
            if(collisionWall == 0) {
                ListIterator<SceneObject> wallIt = walls.listIterator();
                while (wallIt.hasNext()) {
                    SceneObject wall = wallIt.next();
                    // checkWallCollision only reports whether the marble is heading into a face of
                    // this wall. The bounce waits until the next position is within
                    // COLLISION_TOLERANCE of that face's line.
                    WallCollision impendingCollision = checkWallCollision(marble, wall);
                    if (impendingCollision != null) {
                        Geometry.Vector position = Geometry.Vector.add(marble.getOrientation().getPosition(),
                                marble.getPhysics().getVelocity());

                        float distance = Geometry.getPointDistanceFromLine(impendingCollision.getLinePoints().p1, impendingCollision.getLinePoints().p2,
                                new Geometry.Point(position.x, position.y, position.z));

                        // At most one wall bounces a marble per step. The wall's buffers are
                        // freed, it is removed through the iterator so the loop stays valid, and
                        // break stops the search.
                        if (distance < COLLISION_TOLERANCE) {
                            Geometry.Vector wallNormal = impendingCollision.getCollisionNormal();
                            marble.getPhysics().getVelocity().reflect(wallNormal);
                            wall.getMeshEx().deleteBuffers();
                            wallIt.remove();
                            break;
                        }
                    }
                }
            }
            else{
                // A boundary hit may have struck a note block set into that side, and
                // checkNoteCollision decides this from the marble's position.
                checkNoteCollision(marble, collisionWall);
            }

            marble.update();
        }

        // Without a round timer, roundTime still counts down but is never shown or checked.
        if(game.getOptions().hasRoundTimer()) {
            this.timerText.updateText(getTimerString(game.roundTime));
            // The round ends on the first step where the time goes negative. endRound clamps the
            // resulting negative time bonus to 0.
            if (game.roundTime < 0) {
                game.end();
                endRound();
            }
        }
    }

    /**
     * Decides which note blocks a marble struck after boundaryCollision reported a side. A block
     * counts only if the side hit is the one the block sits in. The marble's next position must
     * also fall within the block's 36-unit span along that side, measured from sideBase in the
     * direction createBoundary laid that side out.
     */
    private void checkNoteCollision(SceneObject marble, float collisionWall){
        Geometry.Vector positionAfterMove = Geometry.Vector.add(marble.getOrientation().getPosition(),
                marble.getPhysics().getVelocity());

        for(NoteBlock block : game.getNoteSequence().getNoteBlocks()){
            NoteBlockMeshEx blockMesh = (NoteBlockMeshEx) block.getMeshEx();
            Geometry.Point sideBase = blockMesh.getSideBase();
            boolean collision = false;

            // Inner faces map to sides as follows: FRONT blocks line the top side, BACK the
            // bottom, RIGHT the left and LEFT the right. For example, a FRONT block with
            // sideBase.x = -54 is hit by a top-side bounce whose next x lies between -54 and -18.
            switch(block.getInnerFace()) {
                case FRONT:
                    Geometry.Point sideEnd = new Geometry.Point(sideBase.x+36, 0, sideBase.z);
                    if(positionAfterMove.x >= sideBase.x && positionAfterMove.x <= sideEnd.x){
                        // Exact float equality works here because collisionWall was copied from
                        // this same bounds field. A corner bounce reports the z side, so it can
                        // match only FRONT or BACK blocks.
                        if(collisionWall == bounds.top){
                            collision = true;
                        }
                    }
                    break;
                case BACK:
                    sideEnd = new Geometry.Point(sideBase.x-36, 0, sideBase.z);
                    if(positionAfterMove.x >= sideEnd.x && positionAfterMove.x <= sideBase.x){
                        if(collisionWall == bounds.bottom){
                            collision = true;
                        }
                    }
                    break;
                case RIGHT:
                    sideEnd = new Geometry.Point(0, 0, sideBase.z-36);
                    if(positionAfterMove.z >= sideEnd.z && positionAfterMove.z <= sideBase.z){
                        if(collisionWall == bounds.left){
                            collision = true;
                        }
                    }
                    break;
                case LEFT:
                    sideEnd = new Geometry.Point(0, 0, sideBase.z+36);
                    if(positionAfterMove.z >= sideBase.z && positionAfterMove.z <= sideEnd.z){
                        if(collisionWall == bounds.right){
                            collision = true;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Every struck block plays its note. processNoteCollision then updates the sequence
            // and returns true when the round should end, and the round then ends at once.
            if(collision){
                block.getNote().getNote().play();
                if(game.getNoteSequence().processNoteCollision(block, game, timedEvents)){
                    endRound();
                }
            }
        }
    }

    /**
     * Scores a finished round and adds it to the game total. It shows the six summary texts for
     * five seconds and moves to ROUND_END, and moveFrame calls advanceRound once timedEvents is
     * empty. Clearing timedEvents first stops any count-in events still running.
     */
    private void endRound(){
        timedEvents.clear();

        int roundTimeScore = 0;
        // The time bonus is the fraction of round time left, times a pot that grows as the round
        // gets shorter: 10000 for 3:00, 15000 for 2:00 and 20000 for any other length. For
        // example, 30 s left of 2:00 gives 30000/120000 * 15000 = 3750. An expired timer's
        // negative time is clamped to 0.
        if(game.getOptions().isTimerEnabled()) {
            float pct = (float) game.roundTime / game.getOptions().getRoundTime();
            float totalTimePoints;
            if(game.getOptions().getRoundTime() == 180000) {
                totalTimePoints = 10000;
            }
            else if(game.getOptions().getRoundTime() == 120000){
                totalTimePoints = 15000;
            }
            else {
                totalTimePoints = 20000;
            }

            roundTimeScore = Math.max((int)(pct * totalTimePoints), 0);
        }
        timeScore.updateText(Integer.toString(roundTimeScore));

        // Each wall drawn this round costs Game.WALL_PENALTY points.
        int wallPenalty = game.wallsUsed*Game.WALL_PENALTY;
        wallScore.updateText(Integer.toString(game.wallsUsed));

        //Calculate the level of accuracy for each hit note
        float[] rhythmTolerances = new float[game.getCurrentRound().getNotes().size()];
        // A note's target delta is twice its duration, where the duration is metronome times
        // length.
        for(int i = 0; i < game.getCurrentRound().getNotes().size(); i++){
            Note n = game.getCurrentRound().getNotes().get(i);
            rhythmTolerances[i] = (game.metronome * n.getLength()) * 2.0f;
        }

        // A note's accuracy peaks at 1 when its delta equals the target. Below the target the
        // score is delta/target; above it, the score falls linearly to 0 at twice the target and
        // stays 0 beyond. With a 1000 ms target, 800 gives 0.8, 1300 gives 0.7 and 2500 gives 0.
        // noteDeltas must not be longer than the round's note list.
        float meanPct = 0;
        for(int i = 0; i < game.noteDeltas.length; i++){
            if(game.noteDeltas[i] > rhythmTolerances[i]) {
                float exceedance = game.noteDeltas[i] - rhythmTolerances[i];
                if (exceedance > rhythmTolerances[i]) {
                    //More than 100% over, doesn't contribute to the sum
                } else {
                    meanPct += (rhythmTolerances[i] - exceedance) / rhythmTolerances[i];
                }
            }
            else{
                meanPct += game.noteDeltas[i] / rhythmTolerances[i];
            }
        }

        // An empty noteDeltas makes this 0/0, a NaN that the int cast below turns into a rhythm
        // score of 0.
        meanPct/=game.noteDeltas.length;

        // Each note is worth Game.NOTE_RHYTHM_SCORE at full accuracy.
        float totalAvailableRhythmPoints = game.getCurrentRound().getNotes().size()*Game.NOTE_RHYTHM_SCORE;
        int roundRhythmScore = (int)(totalAvailableRhythmPoints*meanPct);
        rhythmScore.updateText(Long.toString(roundRhythmScore));

        // The round score is negative when the wall penalty outweighs both bonuses, and it is
        // added to the total either way.
        int roundScore = roundTimeScore - wallPenalty + roundRhythmScore;
        game.addScore(roundScore);
        scoreText.updateText("SCORE: " + game.getScore());
        TextMeshEx scoreTextMeshEx = (TextMeshEx)scoreText.getMeshEx();

        scoreText.getOrientation().setPosition(new Geometry.Vector(
                -90 + scoreTextMeshEx.getWidth()*0.25f, 5, 153));

        // All six summary texts run for 5000 ms and start together, so they appear and disappear
        // as one screen.
        TextEvent timeLabelEvent = new TextEvent(timeScoreLabel, eventTextList, 5000);
        timedEvents.add(timeLabelEvent);

        TextEvent timeScoreEvent = new TextEvent(timeScore, eventTextList, 5000);
        timedEvents.add(timeScoreEvent);

        TextEvent wallsLabelEvent = new TextEvent(wallScoreLabel, eventTextList, 5000);
        timedEvents.add(wallsLabelEvent);

        TextEvent wallsScoreEvent = new TextEvent(wallScore, eventTextList, 5000);
        timedEvents.add(wallsScoreEvent);

        TextEvent rhythmLabelEvent = new TextEvent(rhythmScoreLabel, eventTextList, 5000);
        timedEvents.add(rhythmLabelEvent);

        TextEvent rhythmScoreEvent = new TextEvent(rhythmScore, eventTextList, 5000);
        timedEvents.add(rhythmScoreEvent);

        // These events are started directly rather than through an EventChain, so they run side by
        // side.
        for(TimedEvent event : timedEvents){
            event.start();
        }

        if(game.getOptions().playBGMusic()) {
            bgMusic.stop();
        }
        game.setState(Game.State.ROUND_END);
    }

    /**
     * Moves to the next round of the current game or, when none is left, to the final score
     * screen. For a new round it re-randomizes the boundary and swaps in new note blocks and staff
     * notes. It then rebuilds the four count-in chains and sets ROUND_INIT so that onDrawFrame
     * starts them.
     */
    private void advanceRound(){
        RoundConfig nextRound = game.nextRound();
        // Game over. A beaten high score is saved as '<mode id>_high_score' in the RESOUNDING
        // preferences, which the start button reads back. The lower text then shows the old record
        // instead of the score just made.
        if(nextRound == null){
            if(game.getScore() > game.getHighScore()){
                SharedPreferences sp = this.surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt(game.getId() + "_high_score", game.getScore());
                editor.apply();
                highScore.updateText(Integer.toString(game.getScore()));
                this.endScoreLabel.updateText("OLD HIGH SCORE");
                this.endScore.updateText(Integer.toString(game.getHighScore()));
            }
            else{
                this.highScore.updateText(Integer.toString(game.getHighScore()));
                this.endScoreLabel.updateText("YOUR SCORE");
                this.endScore.updateText(Integer.toString(game.getScore()));
            }

            // The remark depends on the ratio of the final score to game.getHighScore().
            this.comment.updateText(getCommentText(game.getScore(), game.getHighScore()));

            game.setState(Game.State.HIGH_SCORE);
        }
        else {
            //Clear previous round notes and re-layout
            resetBoard();

            // Uses the same layout as initializeGameBoard: a ring of 15 by 10 cells with one note
            // block for each unique note.
            List<NoteBlock> noteBlocks = new ArrayList<NoteBlock>();
            int rows = 15;
            int cols = 10;
            // duplicateNotes counts repeats of each note, using Note's equality. A first
            // occurrence maps to 0 and each repeat adds 1, so C E G C gives C→1, E→0, G→0 and
            // uniqueNotes C E G.
            HashMap<Note, Integer> duplicateNotes = new HashMap<Note, Integer>();
            List<Note> uniqueNotes = new ArrayList<Note>();
            for(Note n : game.getCurrentRound().getNotes()){
                if(duplicateNotes.containsKey(n) == false){
                    uniqueNotes.add(n);
                    duplicateNotes.put(n, 0);
                }
                else{
                    Integer dupe = duplicateNotes.get(n);
                    dupe++;
                    duplicateNotes.put(n,dupe);
                }
            }

            // The ring has 2*15 + 2*10 - 4 = 46 cells, counting each corner once. Every note block
            // takes two cells, so three unique notes leave 40 cubes.
            int numBlocks = (rows*2)+(cols*2)-4-(uniqueNotes.size()*2);
            Cube[] blocks = new Cube[numBlocks];
            int numFaces = createBoundary(rows, cols, noteBlocks, blocks, uniqueNotes);
            // The old blocks' buffers are freed before the sequence's own list is emptied and
            // refilled with the new blocks.
            for(NoteBlock noteBlock : game.getNoteSequence().getNoteBlocks()){
                noteBlock.getMeshEx().deleteBuffers();
            }

            game.getNoteSequence().getNoteBlocks().clear();

            for(NoteBlock noteBlock : noteBlocks) {
                game.getNoteSequence().getNoteBlocks().add(noteBlock);
            }

            game.getNoteSequence().setDuplicateNotes(duplicateNotes);
            game.getNoteSequence().setRoundNotes(game.getCurrentRound().getNotes());

            // The boundary keeps its mesh object but gets the new cube array and face count. The
            // old GPU buffers are deleted before updateDrawData uploads new ones.
            BoundaryMeshEx boundaryMeshEx = (BoundaryMeshEx) boundary.getMeshEx();
            boundaryMeshEx.deleteBuffers();
            boundaryMeshEx.setBlocks(blocks);
            boundaryMeshEx.setNumFaces(numFaces);
            boundaryMeshEx.updateDrawData();

            //Fill up notes in the staff
            StaffNotesMeshEx staffNotesMeshEx = (StaffNotesMeshEx)staffNotes.getMeshEx();
            staffNotesMeshEx.deleteBuffers();
            staffNotesMeshEx.setNotes(nextRound.getNotes());
            staffNotesMeshEx.updateDrawData();

            //Set up music
            roundStartText.updateText(nextRound.getName());
            // Each count-in chain starts with a 1000 ms wait and then holds one event per note
            // lasting length*metronome ms. The sound, the block lighting and the staff mark for a
            // note therefore get the same slot in their chains.
            List<TimedEvent> soundEvents = new ArrayList<TimedEvent>();
            soundEvents.add(new WaitEvent(1000));

            List<TimedEvent> noteBlockEvents = new ArrayList<TimedEvent>();
            noteBlockEvents.add(new WaitEvent(1000));

            List<TimedEvent> staffNoteEvents = new ArrayList<TimedEvent>();
            staffNoteEvents.add(new WaitEvent(1000));

            long totalSoundTime = 0;
            for(int i = 0; i < game.getCurrentRound().getNotes().size(); i++){
                Note n = game.getCurrentRound().getNotes().get(i);

                long noteWait = (long)(n.getLength()*game.metronome);

                // Only the first block with the note's pitch is lit; createBoundary places one
                // block per unique note.
                for(NoteBlock nb : game.getNoteSequence().getNoteBlocks()){
                    if(n.getPitch() == nb.getNote().getPitch()){
                        noteBlockEvents.add(new ActiveTextureEvent(noteWait, nb, 1, 0));
                        break;
                    }
                }
                staffNoteEvents.add(new StaffNoteEvent(staffNotes, i, noteWait));
                soundEvents.add(new NoteEvent(noteWait, n.getNote()));

                // The compound assignment truncates each product to whole milliseconds, as the
                // noteWait cast does.
                totalSoundTime += (n.getLength()*game.metronome);
            }

            List<TimedEvent> textEvents = new ArrayList<TimedEvent>();
            textEvents.add(new WaitEvent(1000));

            // Round name, READY and GO each last a third of the notes' total time, so the texts
            // end with the sounds give or take rounding. For example, four 500 ms notes give 2000
            // ms and three texts of 666 ms.
            textEvents.add(new TextEvent(roundStartText, eventTextList, totalSoundTime/3));
            textEvents.add(new TextEvent(readyText, eventTextList, totalSoundTime/3));
            textEvents.add(new TextEvent(goText, eventTextList, totalSoundTime/3));

            roundStartTextChain = new EventChain(textEvents);
            roundStartSoundChain = new EventChain(soundEvents);
            roundStartNoteBlockChain = new EventChain(noteBlockEvents);
            roundStartStaffNoteChain = new EventChain(staffNoteEvents);

            game.setState(Game.State.ROUND_INIT);
        }
    }

    /**
     * Spends the real time measured by calculateFrameUpdate in fixed steps of msPerFrame, so
     * simulation speed does not depend on the frame rate. Each step first advances the state:
     * scene physics while RUNNING, or waiting for events to finish in ROUND_START and ROUND_END.
     * It then ticks every timed event with the same step time.
     */
    private void moveFrame(){
        this.updateTime += this.elapsedTime;
        // With 40 ms to spend, two steps run (40 → 23.3 → 6.7) taking 17 and 16 ms, and 6.7 ms
        // carries over. A frame shorter than 16.67 ms, with nothing carried over, runs no step.
        if(this.updateTime > this.msPerFrame){
            //Perform all the frame updates that needed to be performed
            while(this.updateTime > this.msPerFrame) {
                // One step's share of the time in whole milliseconds, 16 or 17; the shares add up
                // to the real time elapsed.
                long stepTime = Math.round(this.updateTime) - Math.round(this.updateTime - this.msPerFrame);
                if(cameraMoved){
                }

                switch (game.getState()) {
                    case RUNNING:
                        updateScene(stepTime);
                        break;
                    case ROUND_START:
                        // Play starts and the music begins only once timedEvents is empty.
                        if(timedEvents.isEmpty()){
                            if(game.getOptions() != null && game.getOptions().playBGMusic()) {
                                bgMusic.play();
                            }
                            game.setState(Game.State.RUNNING);
                        }
                        break;
                    case ROUND_END:
                        // advanceRound sets ROUND_INIT or HIGH_SCORE, so it runs once per round
                        // end.
                        if(timedEvents.isEmpty()) {
                            advanceRound();
                        }
                        break;
                    default:
                        break;
                }

                // Events whose update returns true have finished and are removed here.
                if(!timedEvents.isEmpty()){
                    timedEventIt = timedEvents.listIterator();
                    while(timedEventIt.hasNext()){
                        TimedEvent event = timedEventIt.next();
                        if(event.update(stepTime)){
                            timedEventIt.remove();
                        }
                    }
                }

                this.updateTime -= this.msPerFrame;
            }
        }
    }

    /**
     * Measures the wall-clock milliseconds since the last frame; the first call only records the
     * time.
     */
    private void calculateFrameUpdate(){
        //Keep track of elapsed game time
        if(!this.timeInitialized){
            this.elapsedTime = 0;
            this.currentTime = System.currentTimeMillis();
            this.timeInitialized = true;
        }
        else {
            long oldTime = this.currentTime;
            this.currentTime = System.currentTimeMillis();
            this.elapsedTime = this.currentTime - oldTime;
        }
    }

    /**
     * Loads the three fonts used by the title, the buttons and HUD, and the round texts.
     */
    private void initializeTextEngine() {
        blockCharset = createCharacterSet(R.raw.blocks_font_cfg, R.drawable.blocks_font);
        futureCharset = createCharacterSet(R.raw.future_square_font_cfg, R.drawable.future_square_font);
        karmaArcadeCharset = createCharacterSet(R.raw.karma_arcade_cfg, R.drawable.karma_arcade);
    }

    private void initializeSounds(){
        this.soundMap = new HashMap<Integer, Sound>();

        bgMusic = new Sound(surfaceView.getContext(), soundPool, R.raw.bgsong, -1);
    }

    /**
     * A single white point light 100 units above the board center, created when a game starts.
     */
    private void initializeLighting(){
        //Point light
        pointLights = new PointLight[1];
        Geometry.Point position = new Geometry.Point(0, 100, 0);
        float[] ambientColor = new float[] { 0.5f, 0.5f, 0.5f };
        float[] diffuseColor = new float[] { 1.0f, 1.0f, 1.0f };
        float luminance = 1.0f;
        pointLights[0] =  new PointLight(position, luminance, diffuseColor, ambientColor,
                new float[] { 1.0f, 1.0f, 1.0f });
    }

    /**
     * Builds the title, the three main-menu buttons and a new eventTextList. The buttons sit 54
     * units apart on z (-72, -18 and 36) and are 36 units deep, so they do not overlap.
     */
    private void initializeMainMenu(){
        float[] menuButtonTextColor = new float[]{0.4f,0.4f,0.4f};
        Geometry.Vector textScale = new Geometry.Vector(0.75f, 1, 0.85f);
        final float buttonWidth = 180.0f;
        final float buttonHeight = 36.0f;

        TextMeshEx titleTextMeshEx = new TextMeshEx("RESOUNDING", blockCharset);
        ShaderProgram titleTextShader = new BillboardShaderProgram(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.simple_tex_fragment_shader);
        Texture[][] titleTextTextures = new Texture[][] { { blockCharset.getTextureAtlas() }};
        titleText = new Text(surfaceView.getContext(), null, titleTextMeshEx, titleTextTextures,  titleTextShader, null, "RESOUNDING");
        titleText.getOrientation().setPosition(new Geometry.Vector(
                0, 81, -85));
        titleText.getOrientation().setScale(new Geometry.Vector(0.75f, 1, 1));
        titleText.getOrientation().setForward(new Geometry.Vector(0, 1, 0));
        billboards.add(titleText);

        ButtonTouchEvent startButtonTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                // Options are read from preferences at this moment, so option changes take effect
                // at the next START GAME. The game mode string serves as the game id for the round
                // lookup and the high-score key.
                Options options = buildOptions();
                game.setId(options.getGameMode());
                game.start(options.getGameTitle(), gameTypeConfigurations.get(game.getId()), 1000, options);

                // Lighting and board must exist before the texts and event chains below, which use
                // the round's note blocks and staff notes.
                initializeLighting();
                initializeGameBoard();

                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                // High scores are stored per game mode, and a mode with no saved score reads as 0.
                game.setHighScore(sp.getInt(game.getId() + "_high_score", 0));

                initializeRoundText();
                initializeHighScoreText();

                // This event is shown at every ROUND_INIT, because onDrawFrame restarts the same
                // event each round.
                gameModeTextEvent = new TextEvent(gameModeText, eventTextList, 3000);

                // The count-in for the first round is built the same way advanceRound builds later
                // ones.
                List<TimedEvent> soundEvents = new ArrayList<TimedEvent>();
                soundEvents.add(new WaitEvent(1000));

                List<TimedEvent> noteBlockEvents = new ArrayList<TimedEvent>();
                noteBlockEvents.add(new WaitEvent(1000));

                List<TimedEvent> staffNoteEvents = new ArrayList<TimedEvent>();
                staffNoteEvents.add(new WaitEvent(1000));

                long totalSoundTime = 0;
                for(int i = 0; i < game.getCurrentRound().getNotes().size(); i++){
                    Note n = game.getCurrentRound().getNotes().get(i);

                    long noteWait = (long)(n.getLength()*game.metronome);

                    for(NoteBlock nb : game.getNoteSequence().getNoteBlocks()){
                        if(n.getPitch() == nb.getNote().getPitch()){
                            noteBlockEvents.add(new ActiveTextureEvent(noteWait, nb, 1, 0));
                            break;
                        }
                    }
                    staffNoteEvents.add(new StaffNoteEvent(staffNotes, i, noteWait));
                    soundEvents.add(new NoteEvent(noteWait, n.getNote()));

                    totalSoundTime += (n.getLength()*game.metronome);
                }

                List<TimedEvent> textEvents = new ArrayList<TimedEvent>();
                textEvents.add(new WaitEvent(1000));

                textEvents.add(new TextEvent(roundStartText, eventTextList, totalSoundTime/3));
                textEvents.add(new TextEvent(readyText, eventTextList, totalSoundTime/3));
                textEvents.add(new TextEvent(goText, eventTextList, totalSoundTime/3));

                roundStartTextChain = new EventChain(textEvents);
                roundStartSoundChain = new EventChain(soundEvents);
                roundStartNoteBlockChain = new EventChain(noteBlockEvents);
                roundStartStaffNoteChain = new EventChain(staffNoteEvents);

                game.setState(Game.State.ROUND_INIT);
            }
        };

        startButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "START GAME", menuButtonTextColor,
                futureCharset, -72, textScale, startButtonTouchEvent);

        ButtonTouchEvent howToPlayButtonTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                // Android views may be changed only on the UI thread, so the how-to-play overlay
                // is added through runOnUiThread. The surface view's context must be the
                // GameActivity.
                GameActivity activity = (GameActivity) surfaceView.getContext();
                activity.runOnUiThread(new Runnable(){
                    public void run() {
                        LayoutInflater li = activity.getLayoutInflater();
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        View htp = li.inflate(R.layout.how_to_play, null);
                        activity.addContentView(htp, params);
                        final LinearLayout ll = activity.findViewById(R.id.how_to_play_ll);

                        android.widget.Button closeButton = activity.findViewById(R.id.how_to_play_close_button);
                        // Any touch event on the close button, including the first press, removes
                        // the overlay's layout from its parent. Returning true consumes the event.
                        closeButton.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                ViewGroup vg = (ViewGroup) ll.getParent();
                                if (vg != null) {
                                    vg.removeView(ll);
                                }
                                return true;
                            }
                        });
                    }
                });
            }
        };

        ButtonTouchEvent optionsButtonTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                //Switch to options menu
                game.setState(Game.State.OPTIONS);
            }
        };
        optionsButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "OPTIONS",
                menuButtonTextColor, futureCharset, -18, textScale, optionsButtonTouchEvent);

        howToPlayButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "HOW TO PLAY",
                menuButtonTextColor, futureCharset, 36, textScale, howToPlayButtonTouchEvent);

        // A new list each time the menu is built; TextEvents created after this point draw into
        // it.
        eventTextList = new ArrayList<Text>();
    }

    /**
     * Builds the five options screens. Each choice button writes its value to the RESOUNDING
     * preferences with a synchronous commit and returns to the OPTIONS screen. buildOptions reads
     * these values back when the next game starts.
     */
    private void initializeOptionsMenu(){
        optionsMenuButtons = new ArrayList<>();
        gameModeOptionsButtons = new ArrayList<>();
        marbleCountOptionsButtons = new ArrayList<>();
        gameTimerOptionsButtons = new ArrayList<>();
        bgMusicOptionsButtons = new ArrayList<>();

        // Every options screen places its rows at z offsets drawn from -126, -72, -18, 36 and 90,
        // which are 54 apart.
        float[] menuButtonTextColor = new float[]{0.4f,0.4f,0.4f};
        Geometry.Vector textScale = new Geometry.Vector(0.75f, 1, 0.85f);
        final float buttonWidth = 180.0f;
        final float buttonHeight = 36.0f;

        ButtonTouchEvent gameModeTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                game.setState(Game.State.OPTIONS_GAME_MODE);
            }
        };

        Button gameModeButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "GAME MODE",
                menuButtonTextColor, futureCharset, -126, textScale, gameModeTouchEvent);
        optionsMenuButtons.add(gameModeButton);

        ButtonTouchEvent gameTimerTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                game.setState(Game.State.OPTIONS_GAME_TIMER);
            }
        };

        Button gameTimerButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "GAME TIMER",
                menuButtonTextColor, futureCharset, -72, textScale, gameTimerTouchEvent);
        optionsMenuButtons.add(gameTimerButton);

        ButtonTouchEvent bgMusicTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                game.setState(Game.State.OPTIONS_BG_MUSIC);
            }
        };

        Button bgMusicButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "GAME MUSIC",
                menuButtonTextColor, futureCharset, -18, textScale, bgMusicTouchEvent);
        optionsMenuButtons.add(bgMusicButton);

        ButtonTouchEvent marbleCountTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                game.setState(Game.State.OPTIONS_MARBLE_COUNT);
            }
        };

        Button marbleCountButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "MARBLES",
                menuButtonTextColor, futureCharset, 36, textScale, marbleCountTouchEvent);
        optionsMenuButtons.add(marbleCountButton);

        ButtonTouchEvent mainMenuTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                game.setState(Game.State.MAIN_MENU);
            }
        };

        Button mainMenuButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "MAIN MENU",
                menuButtonTextColor, futureCharset, 90, textScale, mainMenuTouchEvent);
        optionsMenuButtons.add(mainMenuButton);

        //GAME MODE OPTIONS
        ButtonTouchEvent majorTriadsTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                // The stored mode string is the key into gameTypeConfigurations and becomes the
                // game id; the title is passed to game.start.
                editor.putString("game_mode", "major_triad");
                editor.putString("game_title", "Major Triads");
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button majorTriadsButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "MAJOR TRIADS",
                menuButtonTextColor, futureCharset, -126, textScale, majorTriadsTouchEvent);
        gameModeOptionsButtons.add(majorTriadsButton);

        ButtonTouchEvent minorTriadsTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("game_mode", "minor_triad");
                editor.putString("game_title", "Minor Triads");
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button minorTriadsButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "MINOR TRIADS",
                menuButtonTextColor, futureCharset, -72, textScale, minorTriadsTouchEvent);
        gameModeOptionsButtons.add(minorTriadsButton);

        ButtonTouchEvent majorScalesTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("game_mode", "major_scales");
                editor.putString("game_title", "Major Scales");
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button majorScalesButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "MAJOR SCALES",
                menuButtonTextColor, futureCharset, -18, textScale, majorScalesTouchEvent);

        gameModeOptionsButtons.add(majorScalesButton);

        ButtonTouchEvent minorScalesTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("game_mode", "minor_scales");
                editor.putString("game_title", "Minor Scales");
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button minorScalesButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "MINOR SCALES",
                menuButtonTextColor, futureCharset, 36, textScale, minorScalesTouchEvent);
        gameModeOptionsButtons.add(minorScalesButton);

        ButtonTouchEvent songsTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("game_mode", "songs");
                editor.putString("game_title", "Songs");
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button songsButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "SONGS",
                menuButtonTextColor, futureCharset, 90, textScale, songsTouchEvent);
        gameModeOptionsButtons.add(songsButton);

        //MARBLE COUNT OPTIONS
        ButtonTouchEvent oneMarbleTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                // createMarbles reads this count and lays out marbles for 1, 2 or 3.
                editor.putInt("marble_count", 1);
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button oneMarbleButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "ONE",
                menuButtonTextColor, futureCharset, -126, textScale, oneMarbleTouchEvent);
        marbleCountOptionsButtons.add(oneMarbleButton);

        ButtonTouchEvent twoMarbleTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("marble_count", 2);
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button twoMarbleButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "TWO",
                menuButtonTextColor, futureCharset, -72, textScale, twoMarbleTouchEvent);
        marbleCountOptionsButtons.add(twoMarbleButton);

        ButtonTouchEvent threeMarbleTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("marble_count", 3);
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button threeMarbleButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "THREE",
                menuButtonTextColor, futureCharset, -18, textScale, threeMarbleTouchEvent);
        marbleCountOptionsButtons.add(threeMarbleButton);

        //GAME TIMER OPTIONS
        ButtonTouchEvent game3MinTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                // Round time is stored in ms. endRound chooses the time-bonus pot by matching
                // these exact values.
                editor.putBoolean("timer_enabled", true);
                editor.putLong("round_time", 180000);
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button game3MinButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "3:00",
                menuButtonTextColor, futureCharset, -126, textScale, game3MinTouchEvent);
        gameTimerOptionsButtons.add(game3MinButton);

        ButtonTouchEvent game2MinTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("timer_enabled", true);
                editor.putLong("round_time", 120000);
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button game2MinButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "2:00",
                menuButtonTextColor, futureCharset, -72, textScale, game2MinTouchEvent);
        gameTimerOptionsButtons.add(game2MinButton);

        ButtonTouchEvent game1MinTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("timer_enabled", true);
                editor.putLong("round_time", 60000);
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button game1MinButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "1:00",
                menuButtonTextColor, futureCharset, -18, textScale, game1MinTouchEvent);
        gameTimerOptionsButtons.add(game1MinButton);

        ButtonTouchEvent gameTimerNoTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                // No timer: timer_enabled is false and round_time is -1.
                editor.putBoolean("timer_enabled", false);
                editor.putLong("round_time", -1);
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button gameTimerNoButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "NO TIMER",
                menuButtonTextColor, futureCharset, 36, textScale, gameTimerNoTouchEvent);
        gameTimerOptionsButtons.add(gameTimerNoButton);

        ButtonTouchEvent bgMusicYesTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("bg_music", true);
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button bgMusicYesButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "YES",
                menuButtonTextColor, futureCharset, -126, textScale, bgMusicYesTouchEvent);
        bgMusicOptionsButtons.add(bgMusicYesButton);

        ButtonTouchEvent bgMusicNoTouchEvent = new ButtonTouchEvent() {
            @Override
            public void handleTouch() {
                SharedPreferences sp = surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("bg_music", false);
                editor.commit();
                game.setState(Game.State.OPTIONS);
            }
        };

        Button bgMusicNoButton = createButton(buttonWidth, buttonHeight, R.drawable.blue_button13, "NO",
                menuButtonTextColor, futureCharset, -72, textScale, bgMusicNoTouchEvent);
        bgMusicOptionsButtons.add(bgMusicNoButton);
    }

    /**
     * Makes a colored text billboard at a copy of position, so the caller may reuse its vector.
     * The text is added to billboards so that setupCamera turns it toward the camera.
     */
    public Text createText(int id, float[] color, String text, CharacterSet characterSet, float kerning,
            Geometry.Vector position, Geometry.Vector scale){

        TextMeshEx scoreTextMeshEx = new ColorTextMeshEx(text, characterSet, kerning);
        ShaderProgram scoreTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] scoreTextTextures = new Texture[][]{ { characterSet.getTextureAtlas() } };
        Text t = new Text(id, surfaceView.getContext(), null, scoreTextMeshEx, scoreTextTextures,  scoreTextShader, null, text, color);
        t.getOrientation().setPosition(new Geometry.Vector(position));
        t.getOrientation().setScale(scale);
        t.getOrientation().setForward(new Geometry.Vector(0, 1, 0));

        billboards.add(t);
        return t;
    }

    /**
     * Same as the overload above but without a position. The caller places the text afterwards, as
     * initializeRoundText does for the score and timer.
     */
    public Text createText(int id, float[] color, String text, CharacterSet characterSet, float kerning, Geometry.Vector scale){

        TextMeshEx scoreTextMeshEx = new ColorTextMeshEx(text, characterSet, kerning);
        ShaderProgram scoreTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] scoreTextTextures = new Texture[][]{ { characterSet.getTextureAtlas() } };
        Text t = new Text(id, surfaceView.getContext(), null, scoreTextMeshEx, scoreTextTextures,  scoreTextShader, null, text, color);
        t.getOrientation().setScale(scale);
        t.getOrientation().setForward(new Geometry.Vector(0, 1, 0));

        billboards.add(t);
        return t;
    }

    /**
     * Builds a button quad with a centered label and a kerning of 2. The label sits at y = 1 above
     * the quad at y = 0, so it is nearer the overhead camera. The hit box moves with the button: a
     * 180 by 36 button at offset -72 spans x from -90 to 90 and z from -90 to -54.
     */
    public Button createButton(float width, float height, int buttonTextureResource, String text,
                               float[] textColor, CharacterSet buttonTextCharSet, float verticalOffset, Geometry.Vector scale, ButtonTouchEvent touchEvent) {
        ColorTextMeshEx buttonTextMeshEx = new ColorTextMeshEx(text, buttonTextCharSet, 2);

        ShaderProgram buttonTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] buttonTextTextures = new Texture[][]{ { buttonTextCharSet.getTextureAtlas() } };
        Text buttonText = new Text(surfaceView.getContext(), null, buttonTextMeshEx, buttonTextTextures,  buttonTextShader, null, text, textColor);
        buttonText.getOrientation().setPosition(new Geometry.Vector(0, 1, verticalOffset));
        buttonText.getOrientation().setScale(scale);
        buttonText.getOrientation().setForward(new Geometry.Vector(0, 1, 0));

        Boundary buttonBounds = getBounds(width, height);
        buttonBounds.bottom += verticalOffset;
        buttonBounds.top += verticalOffset;
        BillboardMeshEx buttonMeshEx = new BillboardMeshEx(width, height);

        BillboardShaderProgram buttonShader = new BillboardShaderProgram(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.simple_tex_fragment_shader);
        Texture[][] buttonTextures = new Texture[][] { { new Texture(surfaceView.getContext(), buttonTextureResource,
                GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE) } };

        Button button = new Button(surfaceView.getContext(), null, buttonMeshEx, buttonTextures,
                buttonShader, null, buttonBounds, buttonText, touchEvent);
        button.getOrientation().setPosition(new Geometry.Vector(0, 0, verticalOffset));
        button.getOrientation().setForward(new Geometry.Vector(0, 1, 0));

        billboards.add(button);
        return button;
    }

    /**
     * Identical to the overload above except that the caller chooses the label kerning.
     */
    public Button createButton(float width, float height, int buttonTextureResource, String text, float textKerning,
                               float[] textColor, CharacterSet buttonTextCharSet, float verticalOffset, Geometry.Vector scale, ButtonTouchEvent touchEvent) {
        ColorTextMeshEx buttonTextMeshEx = new ColorTextMeshEx(text, buttonTextCharSet, textKerning);

        ShaderProgram buttonTextShader = new ColorTextShader(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.color_text_fragment_shader);
        Texture[][] buttonTextTextures = new Texture[][]{ { buttonTextCharSet.getTextureAtlas() } };
        Text buttonText = new Text(surfaceView.getContext(), null, buttonTextMeshEx, buttonTextTextures,  buttonTextShader, null, text, textColor);
        buttonText.getOrientation().setPosition(new Geometry.Vector(0, 1, verticalOffset));
        buttonText.getOrientation().setScale(scale);
        buttonText.getOrientation().setForward(new Geometry.Vector(0, 1, 0));

        Boundary buttonBounds = getBounds(width, height);
        buttonBounds.bottom += verticalOffset;
        buttonBounds.top += verticalOffset;
        BillboardMeshEx buttonMeshEx = new BillboardMeshEx(width, height);

        BillboardShaderProgram buttonShader = new BillboardShaderProgram(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.simple_tex_fragment_shader);
        Texture[][] buttonTextures = new Texture[][] { { new Texture(surfaceView.getContext(), buttonTextureResource,
                GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE) } };

        Button button = new Button(surfaceView.getContext(), null, buttonMeshEx, buttonTextures,
                buttonShader, null, buttonBounds, buttonText, touchEvent);
        button.getOrientation().setPosition(new Geometry.Vector(0, 0, verticalOffset));
        button.getOrientation().setForward(new Geometry.Vector(0, 1, 0));

        billboards.add(button);
        return button;
    }

    /**
     * Rectangle of the given size centered on the origin; createButton shifts its z limits
     * afterwards.
     */
    private Boundary getBounds(float width, float height){
        float wOffset = width/2.0f;
        float hOffset = height/2.0f;
        return new Boundary(-wOffset, wOffset, -hOffset, hOffset);
    }

    /**
     * Builds the first round's playing field: the board quad, the inner bounds, the boundary ring
     * with its note blocks, the marbles, the staff and the NoteSequence. The game must already be
     * started with its options set, because createMarbles reads the marble count, and
     * noteConfigurations must be loaded.
     */
    private void initializeGameBoard(){
        //BOARD
        float xOffset = 90.0f;
        float zOffset = 135.0f;

        BoardMeshEx boardMeshEx = new BoardMeshEx(Constants.BOARD_WIDTH, Constants.BOARD_HEIGHT, Constants.BOARD_TILE_SIZE, xOffset, zOffset);

        ShaderProgram boardShader = new BoardShaderProgram(surfaceView.getContext());
        Texture[][] textures = new Texture[][] { { new Texture(surfaceView.getContext(), R.drawable.rpg_bg1,
                GLES20.GL_REPEAT, GLES20.GL_REPEAT) } };
        float[] ambient = new float[3];
        ambient[0] = 0.05f;
        ambient[1] = 0.05f;
        ambient[2] = 0.05f;
        float[] diffuse = new float[3];
        diffuse[0] = 1.0f;
        diffuse[1] = 1.0f;
        diffuse[2] = 1.0f;
        float[] specular = new float[3];
        specular[0] = 0.05f;
        specular[1] = 0.05f;
        specular[2] = 0.05f;
        float shininess = 1.0f;
        Material material = new Material(ambient, diffuse, specular, shininess);

        board = new SceneObject(surfaceView.getContext(), null, boardMeshEx, textures, boardShader, material);

        // bounds lie one BOUNDARY_SIZE inside x = ±90 and z = ±135, with top on the negative z
        // side.
        bounds = new Boundary();
        float boardMargin = Constants.BOUNDARY_SIZE;
        bounds.bottom = zOffset-boardMargin;
        bounds.left = -xOffset+boardMargin;
        bounds.top = -zOffset+boardMargin;
        bounds.right = xOffset-boardMargin;

        //BOUNDARIES
        List<NoteBlock> noteBlocks = new ArrayList<NoteBlock>();
        int rows = 15;
        int cols = 10;

        //Get unique notes and count them
        HashMap<Note, Integer> duplicateNotes = new HashMap<Note, Integer>();
        List<Note> uniqueNotes = new ArrayList<Note>();
        for(Note n : game.getCurrentRound().getNotes()){
            if(duplicateNotes.containsKey(n) == false){
                uniqueNotes.add(n);
                duplicateNotes.put(n, 0);
            }
            else{
                Integer dupe = duplicateNotes.get(n);
                dupe++;
                duplicateNotes.put(n,dupe);
            }
        }

        // 46 ring cells minus two per unique note, as in advanceRound.
        int numBlocks = (rows*2)+(cols*2)-4-(uniqueNotes.size()*2);
        Cube[] blocks = new Cube[numBlocks];
        int numFaces = createBoundary(rows, cols, noteBlocks, blocks, uniqueNotes);

        BoundaryMeshEx boundaryMeshEx = new BoundaryMeshEx(blocks, numFaces);

        ShaderProgram boundaryShader = new BoundaryShaderProgram(surfaceView.getContext(), R.raw.board_vertex_shader, R.raw.board_fragment_shader);
        Texture[][] boundaryTextures = new Texture[][] { { new Texture(surfaceView.getContext(), R.drawable.brick_grey,
                GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE) } };
        Material boundaryMat = new Material(ambient, diffuse, specular, shininess);

        boundary = new SceneObject(surfaceView.getContext(), null, boundaryMeshEx, boundaryTextures, boundaryShader, boundaryMat);

        // createStaff must come before the NoteSequence, which takes the staffNotes it creates.
        createMarbles();
        createStaff(game.getCurrentRound().getNotes());
        game.setNoteSequence(new NoteSequence(noteBlocks, game.getCurrentRound().getNotes(), staffNotes, duplicateNotes));

        // Each game gets a new wall list, and createWall adds to it.
        walls = new ArrayList<SceneObject>();
    }

    /**
     * Places one note block per unique note at random positions, then walks the ring cell by cell.
     * The walk fills blocks with boundary cubes and gives the note positions NoteBlock meshes, and
     * the method returns the total face count for BoundaryMeshEx. It starts at the bottom-left
     * corner (-90, 135) and runs up the left side toward smaller z, across the top toward larger
     * x, down the right side toward larger z and along the bottom toward smaller x.
     */
    private int createBoundary(int rows, int cols, List<NoteBlock> noteBlocks, Cube[] blocks, List<Note> uniqueNotes){
        float xOffset = 90.0f;
        float zOffset = 135.0f;

        // With 15 rows and 10 columns, note positions are numbered 1 to 38: left side 1-12, top
        // 13-19, right side 20-31 and bottom 32-38. A side has rows-2 or cols-2 cells, but a block
        // covers two cells, so a side has one position fewer than cells.
        int availableNotesV = rows-3;
        int availableNotesH = cols-3;
        int availableNotePositions = (availableNotesH*2)+(availableNotesV*2);
        HashMap<Integer, NoteBlock> notesMap = new HashMap<Integer, NoteBlock>();
        int totalNotes = 0;
        // Draws positions until every unique note has a free one. A placed block also reserves the
        // positions just before and just after it as null entries, except where it starts or ends
        // its side, so no other block can overlap its two cells.
        while(totalNotes < uniqueNotes.size()){
            Note n = uniqueNotes.get(totalNotes);
            // The generator is reseeded from the clock on each call, so draws within one
            // millisecond return the same number; a taken position is simply drawn again.
            int notePosition = getRandomNotePosition(availableNotePositions);
            if(notesMap.containsKey(notePosition) == false){
                NoteBlock block = new NoteBlock(surfaceView.getContext(), notePosition, n);
                notesMap.put(notePosition, block);
                noteBlocks.add(block);

                // A block on its side's last position has no next position on that side to
                // reserve.
                if(!isEdgeNote(notePosition,availableNotesV,availableNotesH,false)){
                    notesMap.put(notePosition+1, null);
                }

                if(!isEdgeNote(notePosition,availableNotesV, availableNotesH, true)){
                    notesMap.put(notePosition-1, null);
                }

                totalNotes++;
            }
        }

        //INITIALIZATION
        int numFaces = 0;
        int currentIdx = 0;
        int boundaryBlocks = 0;
        // currentNote is the position number of the cell being examined. A block advances it by
        // two, together with the i++ that skips the block's second cell, and a plain cube advances
        // it by one. The cap at the end of each side's loop keeps the last cell on the side's last
        // number, and the corner's increment then moves it to the next side's first.
        int currentNote = 1; //Note positions start at 1
        int sidePositions = 0;
        float baseX = -xOffset;
        float baseZ = zOffset;

        //SIDE_LEFT
        blocks[currentIdx++] = new Cube(Cube.CubeType.BOTTOM_LEFT, new Geometry.Point(baseX, 0, baseZ));
        baseZ -= Constants.BOUNDARY_SIZE;
        // numFaces adds up the face lists of every cube placed and is passed to BoundaryMeshEx
        // with the cubes.
        numFaces += Cube.cubeTypes.get(Cube.CubeType.BOTTOM_LEFT).length;
        boundaryBlocks = 0;
        sidePositions = 0;
        for(int i = 0; i < rows-2; i++){
            // Null entries are reserved neighbors rather than blocks, so they get ordinary cubes.
            if(notesMap.containsKey(currentNote) && notesMap.get(currentNote) != null){
                Geometry.Point topBase = new Geometry.Point(baseX, Constants.BOUNDARY_SIZE, baseZ);
                Geometry.Point sideBase = new Geometry.Point(baseX+Constants.BOUNDARY_SIZE, 0, baseZ);
                // The RIGHT inner face belongs to the left side, and the block's side base sits
                // one BOUNDARY_SIZE inward in x.
                createNoteBlock(notesMap.get(currentNote), sideBase, topBase, Cube.CubeFace.RIGHT);
                // A note block is 36 units long and takes up two iterations of the loop.
                baseZ -= 36.0f;
                sidePositions++;

                //A note block spans two positions unless it ends the side
                if(isEdgeNote(currentNote,availableNotesV,availableNotesH,false) == false){
                    currentNote++;
                }
                i++;
            }
            else{
                boundaryBlocks++;
                blocks[currentIdx++] = new Cube(Cube.CubeType.LEFT_SIDE, new Geometry.Point(baseX, 0, baseZ));
                baseZ -= Constants.BOUNDARY_SIZE;
                numFaces += Cube.cubeTypes.get(Cube.CubeType.LEFT_SIDE).length;
            }

            // A block at 12 is found at i = 11. Because 12 ends the side, currentNote stays 12,
            // and i++ then ends the side. With no block at 12, cells 11 and 12 both read position
            // 12.
            if(currentNote < availableNotesV) {
                currentNote++;
            }
        }

        //TOP_LEFT
        baseZ -= Constants.BOUNDARY_SIZE;
        blocks[currentIdx++] = new Cube(Cube.CubeType.TOP_LEFT, new Geometry.Point(baseX, 0, baseZ));
        baseX += Constants.BOUNDARY_SIZE;
        boundaryBlocks = 0;
        sidePositions = 0;
        numFaces += Cube.cubeTypes.get(Cube.CubeType.TOP_LEFT).length;
        // currentNote moves from 12 to 13, the first position on the top.
        currentNote++;

        for(int i = 0; i < cols-2; i++){
            if(notesMap.containsKey(currentNote) && notesMap.get(currentNote) != null){
                Geometry.Point topBase = new Geometry.Point(baseX, Constants.BOUNDARY_SIZE, baseZ);
                Geometry.Point sideBase = new Geometry.Point(baseX, 0, baseZ+Constants.BOUNDARY_SIZE);
                createNoteBlock(notesMap.get(currentNote), sideBase, topBase, Cube.CubeFace.FRONT);
                baseX += 36.0f;

                //A note block spans two positions unless it ends the side
                if(isEdgeNote(currentNote,availableNotesV,availableNotesH,false) == false){
                    currentNote++;
                }

                sidePositions++;
                i++;
            }
            else{
                boundaryBlocks++;
                blocks[currentIdx++] = new Cube(Cube.CubeType.TOP_ROW, new Geometry.Point(baseX, 0, baseZ));
                numFaces += Cube.cubeTypes.get(Cube.CubeType.TOP_ROW).length;
                baseX += Constants.BOUNDARY_SIZE;
            }

            // Capped at 19, the top's last position.
            if(currentNote < (availableNotesV+availableNotesH)) {
                currentNote++;
            }
        }

        //TOP_RIGHT
        baseX += Constants.BOUNDARY_SIZE;
        blocks[currentIdx++] = new Cube(Cube.CubeType.TOP_RIGHT, new Geometry.Point(baseX, 0, baseZ));
        baseZ += Constants.BOUNDARY_SIZE;
        numFaces += Cube.cubeTypes.get(Cube.CubeType.TOP_RIGHT).length;
        currentNote++;

        boundaryBlocks = 0;
        sidePositions = 0;
        for(int i = 0; i < rows - 2; i++){
            if(notesMap.containsKey(currentNote) && notesMap.get(currentNote) != null){
                Geometry.Point topBase = new Geometry.Point(baseX, Constants.BOUNDARY_SIZE, baseZ);
                Geometry.Point sideBase = new Geometry.Point(baseX-Constants.BOUNDARY_SIZE, 0, baseZ);
                createNoteBlock(notesMap.get(currentNote), sideBase, topBase, Cube.CubeFace.LEFT);
                baseZ += 36.0f;

                //A note block spans two positions unless it ends the side
                if(isEdgeNote(currentNote,availableNotesV,availableNotesH,false) == false){
                    currentNote++;
                }

                sidePositions++;
                i++;
            }
            else{
                boundaryBlocks++;
                blocks[currentIdx++] = new Cube(Cube.CubeType.RIGHT_SIDE, new Geometry.Point(baseX, 0, baseZ));
                baseZ += Constants.BOUNDARY_SIZE;
                numFaces += Cube.cubeTypes.get(Cube.CubeType.RIGHT_SIDE).length;
            }

            // Capped at 31, the right side's last position.
            if(currentNote < (availableNotesV*2)+availableNotesH) {
                currentNote++;
            }
        }

        //BOTTOM_RIGHT
        baseZ += Constants.BOUNDARY_SIZE;
        blocks[currentIdx++] = new Cube(Cube.CubeType.BOTTOM_RIGHT, new Geometry.Point(baseX, 0, baseZ));
        baseX -= Constants.BOUNDARY_SIZE;
        numFaces += Cube.cubeTypes.get(Cube.CubeType.BOTTOM_RIGHT).length;
        currentNote++;

        boundaryBlocks = 0;
        sidePositions = 0;
        for(int i = 0; i < cols-2; i++){
            if(notesMap.containsKey(currentNote) && notesMap.get(currentNote) != null){
                Geometry.Point topBase = new Geometry.Point(baseX, Constants.BOUNDARY_SIZE, baseZ);
                Geometry.Point sideBase = new Geometry.Point(baseX, 0, baseZ-Constants.BOUNDARY_SIZE);
                createNoteBlock(notesMap.get(currentNote), sideBase, topBase, Cube.CubeFace.BACK);
                baseX -= 36.0f;

                //A note block spans two positions unless it ends the side
                if(isEdgeNote(currentNote,availableNotesV,availableNotesH,false) == false){
                    currentNote++;
                }

                sidePositions++;
                i++;
            }
            else{
                boundaryBlocks++;
                blocks[currentIdx++] = new Cube(Cube.CubeType.BOTTOM_ROW, new Geometry.Point(baseX, 0, baseZ));
                numFaces += Cube.cubeTypes.get(Cube.CubeType.BOTTOM_ROW).length;
                baseX -= Constants.BOUNDARY_SIZE;
            }
            // The bottom is the last side, so its counter needs no cap.
            currentNote++;
        }

        return numFaces;
    }

    /**
     * Creates the HUD and round texts. Score and timer sit at z = 153 below the field, aligned to
     * x = -90 and x = 90. Some round texts share a position because they appear at different times
     * through eventTextList.
     */
    private void initializeRoundText(){
        int textObjects = 0;

        float[] roundTextColor = new float[]{0.2f,0.2f,0.3f};
        float[] hudTextColor = new float[]{0.9f,0.9f,0.9f};
        Geometry.Vector textScale = new Geometry.Vector(0.5f,0.5f,0.5f);

        scoreText = createText(textObjects++, hudTextColor, "SCORE: 0", futureCharset, 2, textScale);

        ColorTextMeshEx scoreTextMeshEx = (ColorTextMeshEx)scoreText.getMeshEx();
        scoreText.getOrientation().setPosition(new Geometry.Vector(
                -90 + scoreTextMeshEx.getWidth() * 0.25f, 5, 153));

        timerText = createText(textObjects++, hudTextColor, "00:00", futureCharset, 2, textScale);

        ColorTextMeshEx timerTextMeshEx = (ColorTextMeshEx)timerText.getMeshEx();
        float offset = timerTextMeshEx.getWidth()*textScale.x/2.0f;
        timerText.getOrientation().setPosition(new Geometry.Vector(90-offset, 5, 153));

        // The game mode title is fixed when created; advanceRound sets the round name for later
        // rounds.
        gameModeText = createText(textObjects++, roundTextColor, game.getGameMode(), karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, -90), textScale);

        roundStartText = createText(textObjects, roundTextColor, game.getCurrentRound().getName(), karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, -54), textScale);

        readyText = createText(textObjects, roundTextColor, "READY",
                karmaArcadeCharset, 0, new Geometry.Vector(0, 5, -54), textScale);

        goText = createText(textObjects, roundTextColor, "GO!", karmaArcadeCharset,
                0, new Geometry.Vector(0, 5, -54), textScale);

        timeScoreLabel = createText(textObjects, roundTextColor, "TIME BONUS", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, -90), textScale);

        timeScore = createText(textObjects, roundTextColor, "", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, -72), textScale);

        wallScoreLabel = createText(textObjects, roundTextColor, "WALLS USED", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, -36), textScale);

        wallScore = createText(textObjects, roundTextColor, "", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, -18), textScale);

        rhythmScoreLabel = createText(textObjects, roundTextColor, "RHYTHM SCORE", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, 18), textScale);

        rhythmScore = createText(textObjects, roundTextColor, "", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, 36), textScale);
    }

    /**
     * Final-screen texts stacked from z = -108 to 72. renderHighScore picks which of them are
     * drawn, and advanceRound fills in their numbers.
     */
    private void initializeHighScoreText(){
        int textObjects = 0;

        float[] textColor = new float[]{0.9f,0.9f,0.9f};
        Geometry.Vector textScale = new Geometry.Vector(0.4f,0.4f,0.4f);

        highScoreMsg = createText(textObjects++, textColor, "YOU  SET  A  NEW", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, -108), textScale);

        highScoreLabel = createText(textObjects++, textColor, "HIGH  SCORE", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, -90), textScale);

        highScore = createText(textObjects++, textColor, "0", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, -54), textScale);

        endScoreLabel = createText(textObjects++, textColor, "YOUR  SCORE", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, -18), textScale);

        endScore = createText(textObjects++, textColor, "0", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, 18), textScale);

        comment = createText(textObjects++, textColor, "AYYYYYY", karmaArcadeCharset, 0,
                new Geometry.Vector(0, 5, 72), textScale);
    }

    /**
     * Gives a NoteBlock its mesh on the given side of the ring. The inner face also tells
     * checkNoteCollision which boundary side the block covers and which way its span runs. Texture
     * 0 is the unlit state, the same one onSurfaceCreated restores.
     */
    private void createNoteBlock(NoteBlock noteBlock, Geometry.Point sideBase, Geometry.Point topBase,
                                 Cube.CubeFace cubeFace){
        noteBlock.setInnerFace(cubeFace);
        NoteBlockMeshEx noteBlockMesh = new NoteBlockMeshEx(sideBase, topBase, cubeFace);
        NoteBlockShaderProgram blockShaderProgram = new NoteBlockShaderProgram(surfaceView.getContext(), R.raw.board_vertex_shader, R.raw.board_fragment_shader);
        Texture[][] blockTextures = new Texture[][] { noteConfigurations.get(noteBlock.getNote().getPitch()).getBlockTextures() };
        float[] ambient = new float[] {0.05f, 0.05f, 0.05f};
        float[] diffuse = new float[] {1.0f, 1.0f, 1.0f};
        float[] specular = new float[] {0.05f, 0.05f, 0.05f};
        float shininess = 1.0f;
        Material noteBlockMaterial = new Material(ambient, diffuse, specular, shininess);

        noteBlock.setMeshEx(noteBlockMesh);
        noteBlock.setShader(blockShaderProgram);
        noteBlock.setTextures(blockTextures);
        noteBlock.setActiveTexture(0);
        noteBlock.setMaterial(noteBlockMaterial);
    }

    /**
     * The staff is a 180 by 36 billboard centered at x = 0, z = -155, beyond the top of the field.
     * Its notes lie one unit higher in y and are positioned from x = -70.
     */
    public void createStaff(List<Note> notes){
        final float staffWidth = 180.0f;
        final float staffHeight = 36.0f;

        BillboardMeshEx staffMeshEx = new BillboardMeshEx(staffWidth, staffHeight);
        ShaderProgram staffShader = new BillboardShaderProgram(surfaceView.getContext(), R.raw.simple_tex_vertex_shader, R.raw.simple_tex_fragment_shader);
        Texture[][] staffTextures = new Texture[][] { { new Texture(surfaceView.getContext(), R.drawable.staff,
                GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE, 0, false) } };
        staff = new Billboard(surfaceView.getContext(), null, staffMeshEx, staffTextures, staffShader, null);

        staff.getOrientation().setPosition(new Geometry.Vector(0, 18, -155));
        staff.getOrientation().setForward(new Geometry.Vector(0, 1, 0));

        StaffNotesMeshEx staffNotesMeshEx = new StaffNotesMeshEx(10, 22.5f, notes, noteConfigurations);
        ShaderProgram staffNotesShader = new StaffNoteShaderProgram(surfaceView.getContext(), R.raw.staff_note_vertex_shader, R.raw.staff_note_fragment_shader);
        Texture[][] staffNotesTextures = new Texture[][] { { new Texture(surfaceView.getContext(), R.drawable.notes,
                GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE, 0, false)} };

        staffNotes = new StaffNotes(surfaceView.getContext(), null, staffNotesMeshEx, staffNotesTextures, staffNotesShader, null);

        staffNotes.getOrientation().setPosition(new Geometry.Vector(-70, 19, -151));
        staffNotes.getOrientation().setForward(new Geometry.Vector(0, 1, 0));
    }

    /**
     * Places marbles around the board center at y = 4, each moving straight outward at a speed of
     * 1.5 per step. One marble starts at the center heading toward +z. Two or three marbles start
     * 4 units out, spaced 180 or 120 degrees apart around the y axis. Any other count leaves every
     * entry null.
     */
    public void createMarbles(){
        //Create Marble
        Geometry.Vector startingPosition = null;
        Geometry.Vector origin = new Geometry.Vector(0, 4, 0);
        float marbleRotation = 0;

        marbles = new Marble[game.getOptions().getMarbleCount()];
        switch(game.getOptions().getMarbleCount()){
            case 1:
                startingPosition = new Geometry.Vector(0, 4, 0);
                Geometry.Vector marbleDirection = Geometry.Vector.subtract(new Geometry.Vector(0, 4, 4), origin);
                marbleDirection.normalize();
                // Normalizing and then scaling sets the speed to 1.5 whatever the offset's length.
                marbleDirection.multiply(1.5f);
                marbles[0] = createMarble(startingPosition, marbleDirection);
                break;
            case 2:
                startingPosition = new Geometry.Vector(0,4,4);
                marbleRotation = 180;
                break;
            case 3:
                startingPosition = new Geometry.Vector(0,4,4);
                marbleRotation = 120;
                break;
        }

        if(game.getOptions().getMarbleCount() == 2 || game.getOptions().getMarbleCount() == 3){
            for(int i = 0; i < marbles.length; i++){
                Geometry.Vector newPosition = Geometry.rotateVector(startingPosition, marbleRotation * i, new Geometry.Vector(0, 1, 0));
                Geometry.Vector marbleDirection = Geometry.Vector.subtract(newPosition, origin);
                marbleDirection.normalize();
                marbleDirection.multiply(1.5f);
                marbles[i] = createMarble(newPosition, marbleDirection);
            }
        }
    }

    /**
     * Each marble gets a random diffuse color. Its starting position and velocity are what
     * resetBoard later restores through getStartingPosition and getStartingVelocity.
     */
    public Marble createMarble(Geometry.Vector startingPosition, Geometry.Vector startingVelocity){
        MarbleMeshEx marbleMeshEx = new MarbleMeshEx(new Geometry.Point(0, 0, 0), Constants.MARBLE_RADIUS, 36, 10);
        ShaderProgram marbleShader = new SphereShaderProgram(surfaceView.getContext());

        float[] marbleAmbient = new float[] {0.25f, 0.25f, 0.25f};
        float[] marbleDiffuse = new float[] {(float) Math.random(), (float) Math.random(), (float) Math.random()};
        float[] marbleSpecular = new float[] {0.6f, 0.6f, 0.6f};
        float marbleShininess = 75f;
        Material marblemat = new Material(marbleAmbient, marbleDiffuse, marbleSpecular, marbleShininess);
        return new Marble(0, surfaceView.getContext(), null, marbleMeshEx, null,  marbleShader,
                marblemat, startingPosition, startingVelocity);
    }

    /**
     * Returns a value from 1 to availableNotePositions inclusive, so 38 positions give 1 to 38.
     */
    private int getRandomNotePosition(int availableNotePositions){
        Random random = new Random(Calendar.getInstance().getTimeInMillis());
        return 1+random.nextInt(availableNotePositions);
    }

    /**
     * True when the index is the first position (startingEdge) or the last position of one of the
     * four sides. With 12 vertical and 7 horizontal positions, the starts are 1, 13, 20 and 32 and
     * the ends are 12, 19, 31 and 38.
     */
    private boolean isEdgeNote(int noteBlockIndex, int availableV, int availableH, boolean startingEdge){
        boolean retVal = false;
        if(startingEdge){
            if(noteBlockIndex == 1 || noteBlockIndex == availableV+1
                    || noteBlockIndex == availableV+availableH+1
                    || noteBlockIndex == (availableV*2)+availableH+1){
                retVal = true;
            }
        }else{
            if(noteBlockIndex == availableV
                    || noteBlockIndex == availableV+availableH
                    || noteBlockIndex == (availableV*2)+availableH
                    || noteBlockIndex == (availableV*2)+(availableH*2)){
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Looks straight down from 190 units above (0, -10), with -z as screen up, so the top side of
     * the field appears at the top of the screen. The far plane at 200 reaches just past the board
     * at y = 0. Billboards are turned again because the camera is replaced on every size change.
     */
    private void setupCamera(){
        Geometry.Vector eye = new Geometry.Vector(0, 190, -10);
        Geometry.Vector center = new Geometry.Vector(0.0f, 0.0f, -10.0f);
        Geometry.Vector up = new Geometry.Vector(0.0f, 0.0f, -1.0f);
        float ratio = (float) viewWidth / viewHeight;
        float bottom = -1.0f;
        float top = 1.0f;
        float near = 1.0f;
        float far = 200f;
        camera = new Camera(eye, center, up, ratio, top, bottom, near, far);

        for(Billboard b : billboards){
            b.faceCamera(camera);
        }
    }

    /**
     * Looks one step ahead. If the next position, widened by the marble radius, crosses a side,
     * the velocity is reflected off that side's inward normal and the side's coordinate is
     * returned. x is checked before z, so at a corner both components flip and the z side is
     * returned. 0.0 means no side was crossed.
     */
    private float boundaryCollision(SceneObject marble){
        float collisionWall = 0.0f;
        Geometry.Vector positionAfterMove = Geometry.Vector.add(marble.getOrientation().getPosition(),
                marble.getPhysics().getVelocity());

        if(positionAfterMove.x-Constants.MARBLE_RADIUS < bounds.left) {
            marble.getPhysics().getVelocity().reflect(new Geometry.Vector(1, 0, 0));
            collisionWall = bounds.left;
        }
        else if(positionAfterMove.x+Constants.MARBLE_RADIUS > bounds.right) {
            marble.getPhysics().getVelocity().reflect(new Geometry.Vector(-1, 0, 0));
            collisionWall = bounds.right;
        }

        if(positionAfterMove.z+Constants.MARBLE_RADIUS > bounds.bottom) {
            marble.getPhysics().getVelocity().reflect(new Geometry.Vector(0, 0, 1));
            collisionWall = bounds.bottom;
        }
        else if(positionAfterMove.z-Constants.MARBLE_RADIUS < bounds.top) {
            marble.getPhysics().getVelocity().reflect(new Geometry.Vector(0, 0, -1));
            collisionWall = bounds.top;
        }

        return collisionWall;
    }

    /**
     * startX, startY and x, y are the start and end of the touch in screen pixels. Only RUNNING
     * turns a touch into a wall. In HIGH_SCORE any touch returns to the main menu, and the other
     * round states ignore touches.
     */
    public void handleTouch(float startX, float startY, float x, float y){
        switch(game.getState()){
            case MAIN_MENU:
                processMainMenuTouch(startX, startY, x, y);
                break;
            case HIGH_SCORE:
                game.setState(Game.State.MAIN_MENU);
                break;
            case OPTIONS:
                processOptionsMenuTouch(optionsMenuButtons, startX, startY, x, y);
                break;
            case OPTIONS_GAME_MODE:
                processOptionsMenuTouch(gameModeOptionsButtons, startX, startY, x, y);
                break;
            case OPTIONS_MARBLE_COUNT:
                processOptionsMenuTouch(marbleCountOptionsButtons, startX, startY, x, y);
                break;
            case OPTIONS_GAME_TIMER:
                processOptionsMenuTouch(gameTimerOptionsButtons, startX, startY, x, y);
                break;
            case OPTIONS_BG_MUSIC:
                processOptionsMenuTouch(bgMusicOptionsButtons, startX, startY, x, y);
                break;
            case RUNNING:
                processGameTouch(startX, startY, x, y);
                break;
            default:
                break;
        }

    }

    /**
     * A button fires only if both the start and the end of the touch land inside it, so a drag
     * that leaves the button cancels it. The first matching button wins.
     */
    private void processOptionsMenuTouch(List<Button> buttons, float startX, float startY, float x, float y){
        Geometry.Plane originPlane = new Geometry.Plane(new Geometry.Point(0, 0, 0), new Geometry.Vector(0, 1, 0));
        Geometry.PointPair touchPoints = getTouchPlaneIntersection(startX, startY, x, y, originPlane);

        for(Button b : buttons){
            if(pointInBounds(touchPoints.p1, b.getBounds()) &&
                    pointInBounds(touchPoints.p2, b.getBounds())){
                b.getTouchEvent().handleTouch();
                break;
            }
        }
    }

    /**
     * Same start-and-end rule as the options screens; the three buttons do not overlap, so at most
     * one fires.
     */
    private void processMainMenuTouch(float startX, float startY, float x, float y){
        Geometry.Plane originPlane = new Geometry.Plane(new Geometry.Point(0, 0, 0), new Geometry.Vector(0, 1, 0));
        Geometry.PointPair touchPoints = getTouchPlaneIntersection(startX, startY, x, y, originPlane);

        if(pointInBounds(touchPoints.p1, startButton.getBounds()) &&
                pointInBounds(touchPoints.p2, startButton.getBounds())){
            startButton.getTouchEvent().handleTouch();
        }
        else if(pointInBounds(touchPoints.p1, optionsButton.getBounds()) &&
                pointInBounds(touchPoints.p2, optionsButton.getBounds())){
            optionsButton.getTouchEvent().handleTouch();
        }
        else if(pointInBounds(touchPoints.p1, howToPlayButton.getBounds()) &&
                pointInBounds(touchPoints.p2, howToPlayButton.getBounds())){
            howToPlayButton.getTouchEvent().handleTouch();
        }
    }

    /**
     * Turns two screen points into points on a plane. Each point is unprojected at depth 0 (near
     * plane) and depth 1 (far plane) and divided by w. The two results form a ray, which is
     * intersected with the plane.
     */
    public Geometry.PointPair getTouchPlaneIntersection(float startX, float startY, float x, float y, Geometry.Plane intersectPlane){
        int[] view = new int[4];
        view[0] = 0;
        view[1] = 0;
        view[2] = viewWidth;
        view[3] = viewHeight;

        //Get world coordinates
        float[] worldStartNear = getWorldCoords(view, startX, startY, 0.0f);
        float[] worldStartFar = getWorldCoords(view, startX, startY, 1.0f);
        float[] worldEndNear = getWorldCoords(view, x, y, 0.0f);
        float[] worldEndFar = getWorldCoords(view, x, y, 1.0f);

        Geometry.Point touchStartLocationNear = new Geometry.Point(worldStartNear[0]/worldStartNear[3],
                worldStartNear[1]/worldStartNear[3],
                worldStartNear[2]/worldStartNear[3]);

        Geometry.Point touchStartLocationFar = new Geometry.Point(worldStartFar[0]/worldStartFar[3],
                worldStartFar[1]/worldStartFar[3],
                worldStartFar[2]/worldStartFar[3]);

        Geometry.Point touchEndLocationNear = new Geometry.Point(worldEndNear[0]/worldEndNear[3],
                worldEndNear[1]/worldEndNear[3],
                worldEndNear[2]/worldEndNear[3]);

        Geometry.Point touchEndLocationFar = new Geometry.Point(worldEndFar[0]/worldEndFar[3],
                worldEndFar[1]/worldEndFar[3],
                worldEndFar[2]/worldEndFar[3]);

        Geometry.Ray touchStartRay = new Geometry.Ray(new Geometry.Point(touchStartLocationNear.x, touchStartLocationNear.y, touchStartLocationNear.z),
                Geometry.vectorBetween(touchStartLocationNear, touchStartLocationFar));

        Geometry.Ray touchEndRay = new Geometry.Ray(new Geometry.Point(touchEndLocationNear.x, touchEndLocationNear.y, touchEndLocationNear.z),
                Geometry.vectorBetween(touchEndLocationNear, touchEndLocationFar));

        Geometry.Point startPoint = Geometry.intersectionPoint(touchStartRay, intersectPlane);
        Geometry.Point endPoint = Geometry.intersectionPoint(touchEndRay, intersectPlane);

        return new Geometry.PointPair(startPoint, endPoint);
    }

    /**
     * Turns a drag into a wall on the board plane y = 0. An end outside the bounds is moved along
     * the drag's line onto the side it lies beyond, as chosen by getClosestBoundary. Each wall
     * created adds to wallsUsed and so to the wall penalty.
     */
    public void processGameTouch(float startX, float startY, float x, float y){
        int[] view = new int[4];
        view[0] = 0;
        view[1] = 0;
        view[2] = viewWidth;
        view[3] = viewHeight;

        //Get world coordinates
        float[] worldStartNear = getWorldCoords(view, startX, startY, 0.0f);
        float[] worldStartFar = getWorldCoords(view, startX, startY, 1.0f);
        float[] worldEndNear = getWorldCoords(view, x, y, 0.0f);
        float[] worldEndFar = getWorldCoords(view, x, y, 1.0f);

        Geometry.Point touchStartLocationNear = new Geometry.Point(worldStartNear[0]/worldStartNear[3],
                                                    worldStartNear[1]/worldStartNear[3],
                                                    worldStartNear[2]/worldStartNear[3]);

        Geometry.Point touchStartLocationFar = new Geometry.Point(worldStartFar[0]/worldStartFar[3],
                worldStartFar[1]/worldStartFar[3],
                worldStartFar[2]/worldStartFar[3]);

        Geometry.Point touchEndLocationNear = new Geometry.Point(worldEndNear[0]/worldEndNear[3],
                worldEndNear[1]/worldEndNear[3],
                worldEndNear[2]/worldEndNear[3]);

        Geometry.Point touchEndLocationFar = new Geometry.Point(worldEndFar[0]/worldEndFar[3],
                worldEndFar[1]/worldEndFar[3],
                worldEndFar[2]/worldEndFar[3]);

        Geometry.Ray touchStartRay = new Geometry.Ray(new Geometry.Point(touchStartLocationNear.x, touchStartLocationNear.y, touchStartLocationNear.z),
                Geometry.vectorBetween(touchStartLocationNear, touchStartLocationFar));

        Geometry.Ray touchEndRay = new Geometry.Ray(new Geometry.Point(touchEndLocationNear.x, touchEndLocationNear.y, touchEndLocationNear.z),
                Geometry.vectorBetween(touchEndLocationNear, touchEndLocationFar));

        Geometry.Plane board = new Geometry.Plane(new Geometry.Point(0, 0, 0), new Geometry.Vector(0.0f, 1.0f, 0.0f));
        Geometry.Point startPoint = Geometry.intersectionPoint(touchStartRay, board);
        Geometry.Point endPoint = Geometry.intersectionPoint(touchEndRay, board);

        boolean startInBounds = pointInBounds(startPoint, bounds);
        boolean endInBounds = pointInBounds(endPoint, bounds);
        // Both ends are inside, so the wall is used as drawn.
        if(startInBounds && endInBounds){
            game.wallsUsed++;
            createWall(startPoint, endPoint);
        }
        else if(startInBounds && !endInBounds){
            //Endpoint must be corrected. Can be derived from slope of drag and the correct side
            float slope = (endPoint.z-startPoint.z)/(endPoint.x-startPoint.x);
            Geometry.Vector bSide = getClosestBoundary(endPoint);

            // For example, with the right side at x = 72, a drag from (0, 0) to (100, 50), with
            // only x out of bounds, has slope 0.5 and ends at (72, 36).
            if(bSide.x != 0.0f){
                //x matches boundary
                endPoint = new Geometry.Point(bSide.x, 0.0f, ((bSide.x-startPoint.x)*slope)+startPoint.z);
            }
            else{
                //z matches boundary
                endPoint = new Geometry.Point((bSide.z-startPoint.z)/slope+startPoint.x, 0.0f, bSide.z);
            }

            game.wallsUsed++;
            createWall(startPoint, endPoint);
        }
        else if(!startInBounds && endInBounds){
            //Startpoint must be corrected. Segment also must be correct
            float slope = (endPoint.z-startPoint.z)/(endPoint.x-startPoint.x);
            Geometry.Vector bSide = getClosestBoundary(startPoint);

            if(bSide.x != 0.0f){
                //x matches boundary
                startPoint = new Geometry.Point(bSide.x, 0.0f, ((bSide.x-endPoint.x)*slope)+endPoint.z);
            }
            else{
                //z matches boundary
                startPoint = new Geometry.Point((bSide.z-endPoint.z)/slope+endPoint.x, 0.0f, bSide.z);
            }
            game.wallsUsed++;
            createWall(startPoint, endPoint);
        }
        else{
            //Both endpoints must be corrected. Check to see if the line segment falls outside
            //of the boundary planes. If so, will need to correct segment endpoints
            float slope = (endPoint.z-startPoint.z)/(endPoint.x-startPoint.x);
            Geometry.Vector startSide = getClosestBoundary(startPoint);
            Geometry.Vector endSide = getClosestBoundary(endPoint);
            // The wall is kept if either corrected end lands within its side's span. The end is
            // corrected along the line through the start that was already corrected.
            boolean renderWall = false;

            if(startSide.x != 0.0f){
                //x matches boundary
                startPoint = new Geometry.Point(startSide.x, 0.0f, (startSide.x-endPoint.x)*slope+endPoint.z);
                if(startPoint.z >= bounds.top && startPoint.z <= bounds.bottom){
                    renderWall = true;
                }
            }
            else{
                //z matches boundary
                startPoint = new Geometry.Point((startSide.z-endPoint.z)/slope+endPoint.x, 0.0f, startSide.z);
                if(startPoint.x >= bounds.left && startPoint.x <= bounds.right){
                    renderWall = true;
                }
            }

            if(endSide.x != 0.0f){
                //x matches boundary
                endPoint = new Geometry.Point(endSide.x, 0.0f, ((endSide.x-startPoint.x)*slope)+startPoint.z);
                if(endPoint.z >= bounds.top && endPoint.z <= bounds.bottom){
                    renderWall = true;
                }
            }
            else{
                //z matches boundary
                endPoint = new Geometry.Point((endSide.z-startPoint.z)/slope+startPoint.x, 0.0f, endSide.z);
                if(endPoint.x >= bounds.left && endPoint.x <= bounds.right){
                    renderWall = true;
                }
            }

            if(renderWall) {
                game.wallsUsed++;
                createWall(startPoint, endPoint);
            }
        }
    }

    /**
     * Returns the face of the wall that the marble's path crosses nearest its next position, or
     * null if it crosses none. For a move with no x change, a face qualifies when the next x lies
     * within the face's x range. Otherwise the path runs from the current position to a boundary
     * side, and a face qualifies when the two segments intersect.
     */
    private WallCollision checkWallCollision(SceneObject marble, SceneObject wall){
        Geometry.Vector velocity = marble.getPhysics().getVelocity();
        Geometry.Vector position = marble.getOrientation().getPosition();
        WallMeshEx wallMesh = (WallMeshEx) wall.getMeshEx();
        Geometry.Vector nextPosition = Geometry.Vector.add(position, velocity);

        List<WallMeshEx.CollisionData> wallFaces = wallMesh.getCollisionData();
        WallCollision closestCollision = null;
        // Integer.MAX_VALUE serves as a float larger than any distance on the board.
        float closestDistance = Integer.MAX_VALUE;

        Geometry.Point p = nextPosition.asPoint();
        for(WallMeshEx.CollisionData collisionData : wallFaces){
            Geometry.Point wv1 = collisionData.getFaceVertices().p1;
            Geometry.Point wv2 = collisionData.getFaceVertices().p2;

            // A move with no x change has no finite slope, so it is tested against the face's x
            // range instead of by intersection.
            if(nextPosition.x == position.x){ //Vertical movement only
                if(wv2.x > wv1.x) {
                    if(nextPosition.x >= wv1.x && nextPosition.x <= wv2.x){
                        float distance = Geometry.getPointDistanceFromLine(wv1, wv2, p);
                        if( distance < closestDistance){
                            closestDistance = distance;
                            closestCollision = new WallCollision(wall.getId(), collisionData.getFaceVertices(), collisionData.getNormal());
                        }
                    }
                }
                else{
                    if(nextPosition.x >= wv2.x && nextPosition.x <= wv1.x){
                        float distance = Geometry.getPointDistanceFromLine(wv1, wv2, p);
                        if( distance < closestDistance){
                            closestDistance = distance;
                            closestCollision = new WallCollision(wall.getId(), collisionData.getFaceVertices(), collisionData.getNormal());
                        }
                    }
                }
            }
            else{
                float slope = (nextPosition.z - position.z)/(nextPosition.x - position.x);
                // Extending the path to the boundary finds walls that lie more than one step
                // ahead.
                Geometry.Vector closestBoundary = getClosestBoundary(position, velocity);
                Geometry.Point v1 = position.asPoint();
                Geometry.Point v2;

                if(closestBoundary.x != 0.0f){
                    //x matches boundary
                    v2 = new Geometry.Point(closestBoundary.x, 0.0f, ((closestBoundary.x-position.x)*slope)+position.z);
                }
                else{
                    //z matches boundary
                    v2 = new Geometry.Point((closestBoundary.z-position.z)/slope+position.x, 0.0f, closestBoundary.z);
                }

                Geometry.Vector boundaryRay = Geometry.vectorBetween(v1, v2);
                Geometry.Vector wallRay = Geometry.vectorBetween(wv1, wv2);
                Geometry.Vector ab1 = Geometry.vectorBetween(v1, wv1);
                Geometry.Vector ba1 = Geometry.vectorBetween(wv1, v1);
                // Segment intersection using 2D cross products: u1 is the fraction along the
                // marble's segment and t1 the fraction along the face where the two meet. Both
                // lying between 0 and 1 means the segments cross. Parallel segments divide by
                // zero, and the resulting NaN or infinite value fails these tests.
                float u1 = Geometry.Vector.crossProduct2D(ab1, wallRay) / Geometry.Vector.crossProduct2D(boundaryRay,
                        wallRay);
                float t1 = Geometry.Vector.crossProduct2D(ba1, boundaryRay) / Geometry.Vector.crossProduct2D(wallRay, boundaryRay);

                if (t1 >= 0 && t1 <= 1 && u1 >= 0 && u1 <= 1) {
                    float distance = Geometry.getPointDistanceFromLine(wv1, wv2, p);
                    if( distance < closestDistance){
                        closestDistance = distance;
                        closestCollision = new WallCollision(wall.getId(), collisionData.getFaceVertices(), collisionData.getNormal());
                    }
                }
            }
        }

        return closestCollision;
    }

    /**
     * An open rectangle: points exactly on a side count as outside, and z must lie between top
     * (the smaller value) and bottom (the larger).
     */
    private boolean pointInBounds(Geometry.Point p, Boundary b){
        return (p.x > b.left && p.x < b.right && p.z > b.top && p.z < b.bottom);
    }

    /**
     * Returns a vector with one non-zero component holding a side's coordinate. The x side is left
     * when moving toward -x and right otherwise, and the z side is chosen from the sign of v.z.
     * xDistance and zDistance are compared, with x winning ties. Callers test x != 0 to tell which
     * side came back.
     */
    private Geometry.Vector getClosestBoundary(Geometry.Vector p, Geometry.Vector v){
        //Given a position and a direction, determine which side of the boundary is closest
        float xDistance, zDistance, x, z;

        if(v.x < 0){
            xDistance = (p.x - bounds.left);
            x = bounds.left;
        }
        else{
            xDistance = (bounds.right - p.x);
            x = bounds.right;
        }

        if(v.z < 0){
            zDistance = (p.z - bounds.bottom);
            z = bounds.bottom;
        }
        else{
            zDistance = (bounds.top - p.z);
            z = bounds.top;
        }

        if(xDistance >= zDistance){
            //x is the closest boundary
            return new Geometry.Vector(x, 0, 0);
        }
        else{
            //z is the closest boundary
            return new Geometry.Vector(0, 0, z);
        }
    }

    /**
     * For a point outside the bounds, returns the side it lies beyond as a vector with one
     * non-zero component. A point beyond two sides gets the side it overshoots more. With right at
     * 72 and bottom at 117, (100, 200) overshoots by 28 and 83, so the bottom is returned. A point
     * inside the bounds gives null.
     */
    private Geometry.Vector getClosestBoundary(Geometry.Point p){
        Geometry.Vector vector = null;

        boolean oobX = false;
        boolean oobZ = false;

        if(p.x < bounds.left || p.x > bounds.right){
            oobX = true;
        }

        if(p.z < bounds.top || p.z > bounds.bottom){
            oobZ = true;
        }

        if(oobX && oobZ){
            float xBounds;
            float zBounds;
            if(p.x < bounds.left) {
                xBounds = bounds.left;
            }
            else{
                xBounds = bounds.right;
            }

            if(p.z < bounds.top){
                zBounds = bounds.top;
            }
            else {
                zBounds = bounds.bottom;
            }

            if(Math.abs(p.x-xBounds) > Math.abs(p.z-zBounds)){
                vector = new Geometry.Vector(xBounds, 0.0f, 0.0f);
            }
            else{
                vector = new Geometry.Vector(0.0f, 0.0f, zBounds);
            }
        }
        else if(oobX){
            if(p.x < bounds.left){
                vector = new Geometry.Vector(bounds.left, 0.0f, 0.0f);
            }
            else{
                vector = new Geometry.Vector(bounds.right, 0.0f, 0.0f);
            }
        }
        else if(oobZ){
            if(p.z < bounds.top){
                vector = new Geometry.Vector(0.0f, 0.0f, bounds.top);
            }
            else{
                vector = new Geometry.Vector(0.0f, 0.0f, bounds.bottom);
            }
        }

        return vector;
    }

    /**
     * Unprojects a screen point at depth z (0 near, 1 far) into homogeneous world coordinates, and
     * callers divide by the fourth value. Screen y grows downward but GL window y grows upward,
     * hence the flip. A failed unprojection is logged and leaves all four values at zero.
     */
    public float[] getWorldCoords(int[] view, float x, float y, float z){
        float[] temp = new float[4];
        float newY = viewHeight - y;

        int success = GLU.gluUnProject(x, newY, z, camera.getViewMatrix(), 0, camera.getProjectionMatrix(), 0, view, 0, temp, 0);
        if ( success == 0 )
        {
            Log.v("COORDS", "GL UNPROJECT FAILED");
        }
        return temp;
    }

    /**
     * The new wall's id is the current wallsUsed, so callers increment that first. Every marble
     * whose path already crosses the new wall gets that collision added to its impending list.
     */
    private void createWall(Geometry.Point start, Geometry.Point end){
        float[] ambient = new float[] { 0.25f, 0.25f, 0.25f };
        float[] diffuse = new float[] { 1.0f, 1.0f, 1.0f };
        float[] specular = new float[] { 0.05f, 0.05f, 0.05f };
        float shininess = 75.0f;

        WallMeshEx wallMeshEx = new WallMeshEx(start, end);
        ShaderProgram wallShader = new BoundaryShaderProgram(surfaceView.getContext(), R.raw.board_vertex_shader, R.raw.board_fragment_shader);
        Texture[][] wallTextures = new Texture[][] { { new Texture(surfaceView.getContext(), R.drawable.brick_grey,
                GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE) } };
        Material wallMat = new Material(ambient, diffuse, specular, shininess);
        SceneObject wall = new SceneObject(game.wallsUsed, surfaceView.getContext(), null, wallMeshEx, wallTextures, wallShader, wallMat);
        walls.add(wall);

        // Checking at creation records the wall for a marble that is already heading at it.
        for(Marble marble : marbles) {
            WallCollision impendingCollision = checkWallCollision(marble, wall);
            if (impendingCollision != null) {
                marble.getImpendingCollisions().add(impendingCollision);
            }
        }
    }

    /**
     * Creates the SoundPool that the note and music samples load into, with up to 15 simultaneous
     * streams.
     */
    private void createSoundPool(){
        final int MAX_STREAMS = 15;
        final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
        final int SRC_QUALITY = 0;

        // A surface created again at a menu makes a new pool, so the old one is let go.
        if(soundPool != null){
            soundPool.release();
        }
        // Lollipop and later set up the pool as game audio through AudioAttributes; older versions
        // use the stream-type constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(MAX_STREAMS)
                    .build();
        } else {
            soundPool = new SoundPool(MAX_STREAMS, STREAM_TYPE, SRC_QUALITY);
        }

        if(soundPool == null){
            Log.e("SOUND", "Could not create sound pool!");
        }

        // Loading is asynchronous. When a sample whose id is in soundMap finishes loading, it is
        // played once and removed, so each entry plays at most once.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if(soundMap.containsKey(sampleId)){
                    soundMap.get(sampleId).play();
                    soundMap.remove(sampleId);
                }
            }
        });
    }

    /**
     * Music stops only when the game is RUNNING with music enabled. The null checks cover a pause
     * that comes before any surface or game exists.
     */
    public void onPause(){
        if(soundPool != null && bgMusic != null){
            if(game != null && game.getState() == Game.State.RUNNING) {
                if (game.getOptions() != null && game.getOptions().playBGMusic()) {
                    bgMusic.stop();
                }
            }
        }
    }

    /**
     * Restarts music under the same conditions. onSurfaceCreated handles the music for a round
     * that was interrupted during its count-in.
     */
    public void onResume(){
        if(soundPool != null && bgMusic != null){
            if(game != null && game.getState() == Game.State.RUNNING) {
                if (game.getOptions() != null && game.getOptions().playBGMusic()) {
                    bgMusic.play();
                }
            }
        }
    }

    /**
     * Reads a font descriptor made of space-separated key=value lines. The 'common' line gives the
     * atlas size (scaleW, scaleH), and each 'char ' line gives one glyph's id, atlas rectangle,
     * offsets and advance, keyed by id. An IOException is logged and the set is returned without
     * anything not yet reached, including the atlas texture. An absent key yields null, which the
     * parse calls reject with an exception.
     */
    private CharacterSet createCharacterSet(int configFileResource, int textureResource){
        CharacterSet characterSet = new CharacterSet();
        BufferedReader lineReader = null;
        try{
            lineReader = new BufferedReader(new InputStreamReader(
                    surfaceView.getContext().getResources().openRawResource(configFileResource)));

            String line;
            HashMap<Integer, CharacterConfig> characterConfigurations = new HashMap<Integer, CharacterConfig>();
            while((line = lineReader.readLine()) != null){
                // The trailing space keeps a line that starts with 'chars' from matching.
                if(line.startsWith("common")){
                    String totalWidth = getValuePair(line, "scaleW");
                    String totalHeight = getValuePair(line, "scaleH");

                    characterSet.setTotalWidth(Float.parseFloat(totalWidth));
                    characterSet.setTotalHeight(Float.parseFloat(totalHeight));
                }
                else if(line.startsWith("char ")){
                    String idStr = getValuePair(line, "id");
                    String xStr = getValuePair(line, "x");
                    String yStr = getValuePair(line, "y");
                    String widthStr = getValuePair(line, "width");
                    String heightStr = getValuePair(line, "height");
                    String xOffsetStr = getValuePair(line, "xoffset");
                    String yOffsetStr = getValuePair(line, "yoffset");
                    String xAdvanceStr = getValuePair(line, "xadvance");

                    int id = Integer.parseInt(idStr);
                    float x = Float.parseFloat(xStr);
                    float y = Float.parseFloat(yStr);
                    float width = Float.parseFloat(widthStr);
                    float height = Float.parseFloat(heightStr);
                    float xOffset = Float.parseFloat(xOffsetStr);
                    float yOffset = Float.parseFloat(yOffsetStr);
                    float xAdvance = Float.parseFloat(xAdvanceStr);

                    CharacterConfig config =  new CharacterConfig(id, x, y, width, height, xOffset, yOffset, xAdvance);

                    characterConfigurations.put(id, config);
                }
            }

            characterSet.setCharacters(characterConfigurations);
            Texture textureAtlas = new Texture(surfaceView.getContext(), textureResource, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);
            characterSet.setTextureAtlas(textureAtlas);
        }
        catch(IOException ex){
            ex.printStackTrace();
        }
        finally{
            if(lineReader != null){
                try {
                    lineReader.close();
                }
                catch(IOException innerEx){
                    innerEx.printStackTrace();
                }
            }
        }

        return characterSet;
    }

    /**
     * Returns the value of the first space-separated token whose key equals varName, or null if
     * none does; a value containing spaces would be cut at the first space.
     */
    private String getValuePair(String line, String varName){
        String value = null;
        String[] lineParts = line.split(" ");

        for(String s : lineParts){
            String[] valuePair = s.split("=");
            if(valuePair[0].equals(varName)){
                value = valuePair[1];
                break;
            }
        }

        return value;
    }

    /**
     * Reads the six option values from the RESOUNDING preferences, using Game's defaults for any
     * value never set.
     */
    private Options buildOptions(){
        Options options = new Options();
        SharedPreferences sp = this.surfaceView.getContext().getSharedPreferences("RESOUNDING", 0);
        String gameTitle = sp.getString("game_title", Game.GAME_TITLE_DEFAULT);
        String gameMode = sp.getString("game_mode", Game.GAME_MODE_DEFAULT);
        int marbleCount = sp.getInt("marble_count", Game.NUMBER_OF_MARBLES_DEFAULT);
        boolean timerEnabled = sp.getBoolean("timer_enabled", Game.TIMER_ENABLED_DEFAULT);
        long gameTimer = sp.getLong("round_time", Game.ROUND_TIME_DEFAULT);
        boolean playMusic = sp.getBoolean("bg_music", Game.PLAY_MUSIC_DEFAULT);

        options.setGameTitle(gameTitle);
        options.setGameMode(gameMode);
        options.setMarbleCount(marbleCount);
        options.setTimerEnabled(timerEnabled);
        options.setRoundTime(gameTimer);
        options.setPlayMusic(playMusic);

        return options;
    }

    /**
     * Clears the walls and returns every marble to its stored start. The vectors are copied
     * because velocities are reflected in place during play, which would otherwise change the
     * stored start.
     */
    private void resetBoard(){
        walls.clear();

        for(Marble m : marbles){
            Geometry.Vector resetPosition = new Geometry.Vector(m.getStartingPosition());
            m.getOrientation().setPosition(resetPosition);

            Geometry.Vector resetVelocity = new Geometry.Vector(m.getStartingVelocity());
            m.getPhysics().setVelocity(resetVelocity);
        }
    }

    /**
     * Dragging matters only during the count-in, where it spins the marbles' starting layout.
     */
    public void handleDrag(float dx, float dy){
        switch(game.getState()){
            case ROUND_START:
                rotateMarbles(dx, dy);
                break;
            default:
                break;
        }
    }

    private void rotateMarbles(float dx, float dy){
        // The rotation about y is -0.5 per unit of vertical drag, and horizontal movement is
        // ignored. Position and velocity turn together, so the whole launch pattern spins about
        // the board center.
        float rotation = dy*-0.5f;
        Geometry.Vector rotationAxis = new Geometry.Vector(0.0f, 1.0f, 0.0f);

        for(Marble marble : marbles){
            marble.getOrientation().setPosition(Geometry.rotateVector(marble.getOrientation().getPosition(), rotation, rotationAxis));
            marble.getPhysics().setVelocity(Geometry.rotateVector(marble.getPhysics().getVelocity(), rotation, rotationAxis));
        }
    }

    /**
     * Formats milliseconds as mm:ss, so 95000 gives 01:35 and a 3:00 round starts at 03:00.
     */
    public String getTimerString(long time){
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(time),
                TimeUnit.MILLISECONDS.toSeconds(time) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
    }

    /**
     * Compares the ratio of score to highScore against 2, 1.5, 1, 0.75 and 0.5 to pick the first
     * five remarks; anything lower gets the last one. With a high score of 0, the ratio is
     * infinite for any positive score, giving the first remark, and NaN for a score of 0, which
     * falls through to the last.
     */
    private String getCommentText(int score, int highScore){
        float pct = (float) score/highScore;
        return pct > 2.0 ? "WUT  UP  DOE" :
                pct > 1.5 ? "RESPECTABLE" :
                pct > 1.0f ? "I LIKE YOU" :
                pct > 0.75 ? "AYYYY  LMAO" :
                pct > 0.5 ? "STEP  IT  UP" :
                "#REKT";
    }

    /**
     * Returns the current Game, which stays null until the first onSurfaceCreated.
     */
    public Game getGame(){
        return this.game;
    }

}
