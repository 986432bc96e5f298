/*
 * Finds, caches, draws and saves interactive objects such as crosswords for the pages of one PDF
 * issue, as a single shared instance built on first use from the reader activity's directory and
 * issue id. Every file read, write and detection runs on one single-thread executor, so queued
 * loads and saves run one at a time in the order they were submitted. A page load first tries the
 * page's stored JSON and can otherwise detect objects from a grayscale copy of a page bitmap. It
 * then caches the result, restores each object's saved state and posts an
 * "interactiveObjsLoadedForPage" event. Selection changes and close queue the state writes.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PageRenderListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.TileManager;

import app.interactive.DetectionSettings;
import app.interactive.InteractiveObject;
import app.interactive.ObjectFileUtils;
import detection.DetectorFactory;
import crossword.CrosswordGrid;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each PageObjects tags its objects with itself, and getStateFile and close read that tag back, so
 * objects must come from a page load before their state can be saved.
 */
public class InteractiveObjectManager implements PageRenderListener {

    protected File objectsDir;
    protected File stateDir;
    protected app.interactive.InteractiveObjectManager objectParser;
    protected SparseArray<PageObjects> pageObjects;
    /**
     * Keyed by 1-based page number, unlike pageObjects, which uses the 0-based index; it is
     * written out whole as the combined object map.
     */
    protected HashMap<Integer, List<InteractiveObject>> objectsByPage;
    protected File pdfDir;
    protected int issueId;
    protected ExecutorService executor = null;
    protected CrosswordPainter stateHelper;
    protected InteractiveObjectPainter painter; 
    protected CrosswordGrid.Cell selectedCell;
    protected CrosswordGrid.Direction selectedDirection;
    protected boolean hintsVisible = false;
    protected HashMap<InteractiveObject.ObjectType, Boolean> activeTypes = new HashMap<InteractiveObject.ObjectType, Boolean>();

    private static InteractiveObjectManager instance = null; 

    /**
     * Builds a [row][column] array of the plain average of red, green and blue, ignoring alpha;
     * for example red 30, green 60, blue 90 sums to 180 and gives 60.
     */
    public static int[][] toGrayscaleMatrix(Bitmap bm) {
        int w = bm.getWidth(), h = bm.getHeight();
        int[][] pixels = new int[h][w];
        for (int x = 0; x < pixels.length; x++) {
            for (int y = 0; y < pixels[x].length; y++) {
                // The outer index runs over rows (height) and the inner over columns, so getPixel
                // takes the column first.
                int rgb = bm.getPixel(y, x);
                long total = Color.blue(rgb) + Color.green(rgb) + Color.red(rgb);
                int gray = (int)(total/3);
                pixels[x][y] = gray;
            }
        }

        return pixels;
    }

    /**
     * Created lazily on first call; the activity's PDF dir and issue id are read only then, so
     * later calls keep them until close clears the instance.
     */
    public static InteractiveObjectManager getInstance() {
        if(instance == null) {
            instance = new InteractiveObjectManager();
            instance.executor = Executors.newSingleThreadExecutor();
            instance.pdfDir = PdfReaderActivity.get().getPdfDir();
            instance.issueId = PdfReaderActivity.get().getIssueId();

            instance.objectsDir = new File(instance.pdfDir, "interactiveObjects");
            // Saved state lives under the app data dir rather than beside the PDF, so it is kept
            // apart from the detected object files.
            instance.stateDir = new File(App.getInstance().getFileStoragePolicy().getAppDataDir(), "interactiveObjectsState");

            if(!instance.objectsDir.exists()) {
                instance.objectsDir.mkdir();
            }

            DetectionSettings settings = DetectionSettings.createDefault();
            instance.objectParser = new app.interactive.InteractiveObjectManager(new DetectorFactory(settings).createDetectors());
            instance.pageObjects = new SparseArray<PageObjects>();
            instance.objectsByPage = new HashMap<Integer, List<InteractiveObject>>();
            instance.stateHelper = new CrosswordPainter();
            instance.painter = new InteractiveObjectPainter(App.getInstance());
        }
        return instance;
    }

    /**
     * A type with no entry counts as inactive.
     */
    public boolean isTypeActive(InteractiveObject.ObjectType type) {
        if (activeTypes.containsKey(type)) {
            return activeTypes.get(type);
        }
        else
        {
            return false;
        }
    }

    /**
     * The previous board's state is queued for saving only when the selection leaves it, meaning
     * the new cell is null or sits on a different board object (compared by identity); moving
     * within one board saves nothing.
     */
    public void setSelection(CrosswordGrid.Cell currentCell, CrosswordGrid.Direction currentDirection) {
        if(selectedCell != null) {
            if(currentCell == null || selectedCell.getBoard() != currentCell.getBoard()) {
                InteractiveObject board = selectedCell.getBoard();
                saveObjectState(board);
            }
        }
        this.selectedCell = currentCell;
        this.selectedDirection = currentDirection;
        painter.setSelection(currentCell, currentDirection);
    }

    /**
     * Clearing instance first makes the next getInstance build a fresh manager. The return value
     * tells whether a final save was queued.
     */
    public boolean close() {
        instance = null;
        if(selectedCell == null) {
            executor.shutdown();
            return false;
        } else {
            // The board's tag is the PageObjects set in its constructor, so every object on that
            // page gets saved, not just the board.
            PageObjects pageObjects = (PageObjects)selectedCell.getBoard().getTag();
            InteractiveObjectManager.SaveStateTask task = new InteractiveObjectManager.SaveStateTask(pageObjects, true);
            selectedCell = null;
            selectedDirection = null;
            painter.setSelection(selectedCell, selectedDirection);
            executor.execute(task);
            // shutdown still runs tasks already queued, including the save just submitted, but
            // accepts no new ones.
            executor.shutdown();
        }
        return true;
    }

    protected void saveObjectState(InteractiveObject obj) {
        SaveObjectsTask task = new SaveObjectsTask(obj);
        executor.execute(task);
    }

    protected File getPageFile(int pageIndex) {
        // File names are 1-based: page index 0 maps to "1.json".
        return new File(objectsDir, (pageIndex + 1) + ".json");
    }

    /**
     * Name is key-issueId-page, with the page 1-based; key "cw", issue 42 and pageIndex 2 give
     * "cw-42-3.json". The state dir is created on demand.
     */
    private File getStateFile(InteractiveObject obj) {
        PageObjects pageObjects = (PageObjects)obj.getTag();
        StringBuilder stateFileName = new StringBuilder(obj.getKey());
        stateFileName.append('-');
        stateFileName.append(pageObjects.issueId);
        stateFileName.append('-');
        stateFileName.append(pageObjects.pageIndex + 1);
        stateFileName.append(".json");

        if(!stateDir.exists() || !stateDir.isDirectory()) {
            stateDir.mkdirs();
        }

        return new File(stateDir, stateFileName.toString());
    }

    /**
     * Returns null while a page is not cached and queues a load with no bitmap, so only a stored
     * page file can fill it; callers learn of the result through the posted event.
     */
    public PageObjects getPageObjects(int page) {
        PageObjects objects;
        synchronized(pageObjects) {
            objects = pageObjects.get(page);
        }
        if(objects == null) {
            PageLoadTask task = new PageLoadTask(null, page);
            executor.execute(task);
        }
        return objects;
    }

    @Override
    public void onRendered(TileManager.Tile tile, boolean isExactSize) {
        //nop
    }

    /**
     * Holds one page's objects, and each object's tag points back here.
     */
    public class PageObjects {
        public final int issueId;
        public final int pageIndex;
        public final List<InteractiveObject> objects;

        protected PageObjects(int issueId, int pageIndex, List<InteractiveObject> objects) {
            this.issueId = issueId;
            this.pageIndex = pageIndex;
            this.objects = objects;

            for(InteractiveObject obj : objects) {
                obj.setTag(this);
            }
        }

        public void draw(Canvas canvas, PdfView pdfView, boolean isPaging, boolean isZooming, boolean selectionOnly) {
            // The hint list is drawn before the painter so the objects end up on top of it.
            if(hintsVisible) {
                stateHelper.drawCrosswordList(canvas, objects);
            } 
            painter.drawObjects(canvas, objects);
        }

        /**
         * Returns every crossword whose area contains the point, or an empty list.
         */
        public List<InteractiveObject> findCrosswordAt(float x, float y) {
            List<InteractiveObject> results = new ArrayList<InteractiveObject>();

            for(InteractiveObject obj : objects) {
                if(obj.containsPoint(x, y) && obj.getType() == InteractiveObject.ObjectType.CROSSWORD) {
                    results.add(obj);
                }
            }

            return results;
        }

        public void offsetObjects(int offsetX, int offsetY) {
            for(InteractiveObject obj : objects) {
                obj.applyScreenSize(offsetX, offsetY);
            }
        }
    }

    /**
     * Loads one page's objects, preferring the stored JSON and falling back to detection on the
     * bitmap when one was given.
     */
    public class PageLoadTask implements Runnable {

        protected Bitmap bitmap;
        protected int pageIndex;

        public PageLoadTask(Bitmap bitmap, int pageIndex) {
            this.bitmap = bitmap;
            this.pageIndex = pageIndex;
        }

        private void storeObjects(List<InteractiveObject> objs, boolean writeToStorage) {
            PageObjects result = new PageObjects(issueId, pageIndex, objs);

            // Both maps are updated under the pageObjects lock, the same lock getPageObjects reads
            // under.
            synchronized(pageObjects) {
                pageObjects.put(pageIndex, result);
                objectsByPage.put(result.pageIndex + 1, result.objects);
            }

            //Save objects
            if(writeToStorage) {
                // Writes the page's own file plus the combined map of all pages loaded so far.
                ObjectFileUtils.writeObjectList(getPageFile(pageIndex), objs);
                File objectDefFile = new File(objectsDir, "interactiveObjects.json");
                ObjectFileUtils.writeObjectMap(objectDefFile, objectsByPage);
            }
            
            //check for object state
            for(int i = 0; i < objs.size(); i++) {
                InteractiveObject obj = objs.get(i);
                File stateFile = getStateFile(obj);
                if(stateFile.exists() && stateFile.canRead()) {
                    // Any saved state file is read back and handed to the object, so earlier
                    // progress comes back on load.
                    obj.isValid(ObjectFileUtils.readJson(stateFile));
                }
            }
            
            bitmap = null;

            // Posted on every store, whether the objects came from a file or from detection.
            EventPoster.post("interactiveObjsLoadedForPage", result);
        }

        @Override
        public void run() {
            try {
                File objectFile = getPageFile(this.pageIndex);

                if (objectFile.exists()) {
                    List<InteractiveObject> result = ObjectFileUtils.readObjects(objectFile, objectParser);
                    if (result != null) {
                        storeObjects(result, false);
                        return;
                    } else {
                        // A file that gives null is deleted, so detection can replace it when a
                        // bitmap is present.
                        objectFile.delete();
                    }
                }

                if(bitmap == null) {
                    return;
                }

                int[][] bitmapData = toGrayscaleMatrix(this.bitmap);
                // The bitmap reference is dropped once converted, so the executor does not keep it
                // alive during detection.
                bitmap = null;
                List<InteractiveObject> result = objectParser.detectAll(bitmapData);

                storeObjects(result, true);
            } catch (Throwable t) { 
                Log.e("Interactive", "InteractiveObjectsLoadTask.run()", t);
            }
        }

    }

    /**
     * Writes each given object to its own state file; a failure stops the remaining writes.
     */
    public class SaveObjectsTask implements Runnable {

        protected InteractiveObject[] objects; //objects to save

        public SaveObjectsTask(InteractiveObject... objs) {
            objects = objs;
        }

        @Override
        public void run() {
            try {
                for(int i = 0; i < objects.length; i++) {
                    InteractiveObject obj = objects[i];
                    //Get the file that this objects state is saved in
                    File prevState = getStateFile(obj);
                    
                    ObjectFileUtils.writeJson(prevState, obj);
                }
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Writes every object of one page to its state file, in list order.
     */
    public class SaveStateTask implements Runnable {

        protected PageObjects pageObjects;

        public SaveStateTask(PageObjects pageObjects, boolean shouldKillLiveObjects) {
            this.pageObjects = pageObjects;
        }

        @Override
        public void run() {
            try {
                List<InteractiveObject> objects = this.pageObjects.objects;
                
                for (int i = 0; i < objects.size(); i++) {
                    InteractiveObject object = objects.get(i);
                    //Get the file that this objects state is saved in
                    File prevState = getStateFile(object);

                    ObjectFileUtils.writeJson(prevState, object);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
