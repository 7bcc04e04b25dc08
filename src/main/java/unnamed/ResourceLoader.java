/*
 * Loads game resources from four pak files and hands them out by numeric index. Strings are read
 * on demand from str.pak. Images, data blocks and sounds are first marked by the request and
 * release methods, then loaded a little at a time: each update call moves a state machine on by
 * one entry. Each phase reads one whole pak into a temporary buffer and cuts entries out of it
 * using offset tables built in init. Call init before any instance method, make a request to start
 * a pass, then call update repeatedly until it returns 1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/*
 * ResourceLoader.java
 *
 * Class format:
 " the class loads string data from str.pak.
 " the class loads game data, sound data, and images from their respective
 "  package files
 " the class also defines methods for handling string data, sound data,
 "  and image resources
 */



public final class ResourceLoader
{
    // singlton
    private static ResourceLoader instance = null;

    // Get singlton instance;
    public static ResourceLoader getInstance() { return instance; };

    // Create instance.
    public static void init() {
        // Runs only once per lifetime; after release() sets instance back to null, calling init
        // again rebuilds everything, including re-reading the three offset tables.
        if (instance == null) {
            // Create an instance of the class itself.
            instance = new ResourceLoader();

            // Create arrays that you want to use during resource loading.
            instance.strings     = new String[NUM_STRINGS];
            // All slots start empty; nothing is loaded until a request is followed by enough
            // update calls.
            instance.images      = new Image[NUM_IMAGES];
            instance.dataBlocks  = new byte[NUM_DATAS][];
            instance.soundBlocks = new byte[NUM_SOUND][];

            // Create a loading status table
            instance.imageStates = new int[NUM_IMAGES];
            // One state per slot, moving NONE to REQUEST to DONE, then DONE to RELEASE and back to
            // NONE when a pass runs.
            instance.dataStates  = new int[NUM_DATAS];
            instance.soundStates = new int[NUM_SOUND];

            // Create a read position table
            instance.imageOffsets = new int[NUM_IMAGES + 1];
            // Offset tables hold one extra slot, so entry i spans offsets[i] up to offsets[i+1],
            // and the last slot is the end of the final entry.
            instance.dataOffsets  = new int[NUM_DATAS  + 1];
            instance.soundOffsets = new int[NUM_SOUND + 1];

            // Initialize the loading status table
            for (int i = 0; i < NUM_IMAGES; i++) {
                instance.imageStates[i] = LOADING_NONE;
            }
            for (int i = 0; i < NUM_DATAS; i++) {
                instance.dataStates[i] = LOADING_NONE;
            }
            for (int i = 0; i < NUM_SOUND; i++) {
                instance.soundStates[i] = LOADING_NONE;
            }

            // Load the position table
            try {
                DataInputStream dis;
                dis = openPak("/image.pak");
                // Each pak begins with NUM+1 ints: the first is the absolute start of entry 0, the
                // rest are sizes that are summed in turn. For example 100, 20, 30 gives offsets
                // 100, 120, 150, so entry 0 is bytes 100 to 119 and entry 1 is bytes 120 to 149.
                for (int i = 0 ; i < instance.imageOffsets.length ; i++) {
                    if (i != 0) {
                        instance.imageOffsets[i] = instance.imageOffsets[i-1] + dis.readInt();
                    } else {
                        instance.imageOffsets[i] = dis.readInt();
                    }
                }
                dis.close();

                // Same header layout as image.pak, with NUM_DATAS + 1 ints.
                dis = openPak("/data.pak");
                for (int i = 0 ; i < instance.dataOffsets.length ; i++) {
                    if (i != 0) {
                        instance.dataOffsets[i] = instance.dataOffsets[i-1] + dis.readInt();
                    } else {
                        instance.dataOffsets[i] = dis.readInt();
                    }
                }
                dis.close();

                dis = openPak("/sound.pak");
                for (int i = 0 ; i < instance.soundOffsets.length ; i++) {
                    if (i != 0) {
                        instance.soundOffsets[i] = instance.soundOffsets[i-1] + dis.readInt();
                    } else {
                        instance.soundOffsets[i] = dis.readInt();
                    }
                }
                dis.close();
            }
            catch (IOException e) {
                // A read failure is only printed; the instance stays in place with whatever
                // offsets were read, all remaining slots still zero.
                e.printStackTrace();
            }

            instance.imageIndex = 0;
            instance.dataIndex  = 0;
            instance.soundIndex = 0;
            instance.state      = LOADER_STATE_NONE;
        }
    }

    /**
     * Drops every loaded resource and the singleton itself, so getInstance returns null until init
     * runs again.
     */
    public static void release() {
        if (instance != null) {
            ResourceLoader l = instance;
            // Delete all
            for (int i = 0; i < NUM_IMAGES; i++) {
                l.images[i] = null;
            }
            for (int i = 0; i < NUM_DATAS; i++) {
                l.dataBlocks[i] = null;
            }
            l.dataBlocks = null;
            for (int i = 0; i < NUM_SOUND; i++) {
                l.soundBlocks[i] = null;
            }
            l.soundBlocks = null;
            l.imageStates = null;
            l.dataStates  = null;
            l.soundStates = null;
            l.imageOffsets = null;
            l.dataOffsets =null;
            l.soundOffsets = null;
            instance = null;
        }
    }

    /**
     * Does one step per call. After a request, getting the 1 takes 1 setup call, 230 image calls,
     * 8 data calls, 17 sound calls and the finish call: 257 calls in all. Every other call returns
     * 0.
     */
    public final int update()  {
        switch (state) {
            case LOADER_STATE_NONE:
                return 0;

            // Entries marked for release are freed here, at the start of a pass, rather than when
            // release was called. A request made while a pass is running sends the state back
            // here, so the pass starts over from image 0.
            case LOADER_STATE_REQUEST:
                // release imageTable
                for (int i = 0; i < imageStates.length; i++) {
                    if (imageStates[i] == LOADING_RELEASE) {
                        images[i] = null;
                        imageStates[i] = LOADING_NONE;
                    }
                }
                
                // release soundTable
                for (int i = 0; i < soundStates.length; i++) {
                    if (soundStates[i] == LOADING_RELEASE) {
                        soundBlocks[i] = null;
                        soundStates[i] = LOADING_NONE;
                    }
                }

                // relase dataTable
                for (int i = 0; i < dataStates.length; i++) {
                    if (dataStates[i] == LOADING_RELEASE) {
                        dataBlocks[i] = null;
                        dataStates[i] = LOADING_NONE;
                    }
                }

                // initialize each index
                imageIndex = 0;
                dataIndex  = 0;
                soundIndex = 0;
                // The whole image pak is read into pakData now, so each later IMAGE step only
                // copies a slice out of memory.
                state = LOADER_STATE_IMAGE;
                System.gc();

                // open file
                readPak("/image.pak", imageOffsets[NUM_IMAGES]);
                break;
            
            case LOADER_STATE_IMAGE:
                // load image
                if (imageStates[imageIndex] == LOADING_REQUEST) {
                    // Slots not marked REQUEST are skipped but still use up one update call, so
                    // each phase always takes exactly NUM steps.
                    int i = imageIndex;
                    try {
                        InputStream is;
                        is = new ByteArrayInputStream(
                            readSlice(imageOffsets[i], imageOffsets[i+1] - imageOffsets[i]));
                        // If decoding throws, the slot stays in REQUEST and will be tried again on
                        // the next pass.
                        images[i] = Image.createImage(is);
                        is.close();
                        imageStates[i] = LOADING_DONE;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // increment index
                imageIndex++;
                // At the last index the image buffer is dropped before data.pak is read, so only
                // one pak is held in memory at a time.
                if (imageIndex == NUM_IMAGES) {
                    clearBuffer();
                   
                    // Switch to loading dada pak
                    readPak("/data.pak", dataOffsets[NUM_DATAS]);
                    state = LOADER_STATE_DATA;
                }
                break;

            case LOADER_STATE_DATA:
                // Data blocks are kept as raw byte slices, with no decoding.
                if (dataStates[dataIndex] == LOADING_REQUEST) {
                    int i = dataIndex;
                    dataBlocks[i] = readSlice(dataOffsets[i], dataOffsets[i+1] - dataOffsets[i]);
                    dataStates[i] = LOADING_DONE;
                }
                dataIndex++;
                // Same hand-over as the image phase: free the buffer, then read the next pak.
                if (dataIndex == NUM_DATAS) {
                    clearBuffer();
                    readPak("/sound.pak", soundOffsets[NUM_SOUND]);
                    state = LOADER_STATE_SOUND;
                }
                break;

            case LOADER_STATE_SOUND:
                // The stored sound block keeps its leading type byte, which createPlayer reads
                // later.
                if (soundStates[soundIndex] == LOADING_REQUEST) {
                    int i = soundIndex;
                    soundBlocks[i] = readSlice(soundOffsets[i], soundOffsets[i+1] - soundOffsets[i]);
                    soundStates[i] = LOADING_DONE;
                }
                soundIndex++;
                if (soundIndex == NUM_SOUND) {
                    clearBuffer();
                    state = LOADER_STATE_FINISH;   
                }
                break;

            // FINISH is only reached from the SOUND phase and reports completion once, then goes
            // back to idle.
            case LOADER_STATE_FINISH:
                state = LOADER_STATE_NONE;
                return 1;     // FINISH LOADING
        }
        return 0;

    }

        // Loading all string
        public final void loadString(int nIndex) {
            // Stays the empty string if reading fails before the wanted entry is decoded.
            String ret = "";
            try {
                byte[] data;
                // str.pak is a run of records, each a signed short byte count followed by that
                // many UTF-8 bytes, with no offset table, so entries are reached by walking from
                // the start.
                DataInputStream dis = openPak("/str.pak");
                // For nIndex 2 this reads size 0 and skips it, reads size 1 and skips it, then
                // reads size 2 and decodes those bytes.
                for (int i = 0; i < nIndex + 1; i++) {
                    short size = dis.readShort();
                    if (i == nIndex) {
                        data = new byte[size];
                        dis.readFully(data);
                        ret = new String(data,"UTF-8");
                        break;
                    }
                    dis.skip(size);
                }
                dis.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
            // nIndex must be below NUM_STRINGS (11); loadString has no range check, unlike
            // clearString.
            strings[nIndex] = ret;
        }

        /**
         * Returns null for a string not yet loaded by loadString, or cleared by clearString.
         */
        public final String getString(int unStringID) {
            return strings[unStringID];
        }

        public final String getStatusText() {
            String ret = null;
            switch (state) {
                // Idle and setup share one message, so a screen shows Initializing before the
                // first image step.
                case LOADER_STATE_NONE:
                case LOADER_STATE_REQUEST:
                    ret = "Initializing...";
                    break;

                case LOADER_STATE_IMAGE:
                    ret = "Loading Images...";
                    break;

                case LOADER_STATE_DATA:
                    ret = "Loading Data...";
                    break;

                case LOADER_STATE_SOUND:
                    ret = "Loading Sound...";
                    break;    

                default:
                    ret = "Finish";
            }
            return ret;
        }

        /**
         * Gives the percent done within the current phase only, so it starts again at 0 for each
         * phase; for example imageIndex 115 gives 115 * 100 / 230 = 50.
         */
        public final int getProgress() {
            int ret = 0;
            switch (state) {
                case LOADER_STATE_NONE:
                case LOADER_STATE_REQUEST:
                    ret = 0;
                    break;
                case LOADER_STATE_IMAGE:
                    if (images != null) {
                        ret = imageIndex * 100 / images.length;
                        break;
                    }
                case LOADER_STATE_DATA:
                    if (dataBlocks != null) {
                        ret = dataIndex * 100 / dataBlocks.length;
                        break;
                    }
                case LOADER_STATE_SOUND:
                    if (soundBlocks != null) {
                        ret = soundIndex * 100 / soundBlocks.length;
                        break;
                    }

                default:
                    ret = 100;
            }
            return ret;
        }

        /**
         * Null unless the image finished loading in a pass.
         */
        public final Image getImage(int unImageID) {
            return images[unImageID];
        }
        public final byte[] getData(int unDataID) {
            return dataBlocks[unDataID];
        }
        
        /**
         * Builds a new Player from the stored sound bytes each time it is called; it returns null
         * if creation throws.
         */
        public final Player createPlayer(int unSoundID) {
            Player ret = null;
            // read() takes the type byte off the stream, so the Player is given only the audio
            // bytes after it.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(soundBlocks[unSoundID]);
            // first byte of the block tells the sound format
            final int soundType = inputStream.read();
            // A type byte not listed below, or -1 from an empty block, falls back to MIDI.
            String type = "audio/midi";
            switch (soundType) {
                case SOUND_MIDI:
                    type = "audio/midi";
                    break;
                    
                case SOUND_WAV:
                    type = "audio/x-wav";
                    break;
                    
                case SOUND_AMR:
                    type = "audio/amr";
                    break;                
            }
            try {
                ret = Manager.createPlayer(inputStream, type);
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (MediaException e) {
                e.printStackTrace();
            }
            return ret;
        }

      /*internal method*/
        private static DataInputStream openPak(String pak) {
            // The leading slash makes the name resolve from the root of the classpath, whichever
            // class is used for the lookup.
            return new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(pak));
        }

        /**
         * start and size come from the offset tables, which count from the beginning of the pak
         * file, matching how readPak fills pakData.
         */
        private byte[] readSlice(int start, int size) {
            byte[] slice = new byte[size];
            System.arraycopy(pakData, start, slice, 0, size);
            return slice;
        }

        /**
         * size is offsets[NUM], the end of the last entry, so the buffer covers every entry and
         * nothing past it.
         */
        private void readPak(String pak, int size) {
            DataInputStream dis = openPak(pak);
            try {
                // size is the end of the pak's last entry: available() and one read may both stop
                // short of it.
                pakData = new byte[size];
                // If this throws, pakData keeps the new buffer of the full size, with any bytes
                // not yet read left as zero.
                dis.readFully(pakData);
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Called at the end of each phase, so the previous pak's buffer can be collected before
         * the next one is allocated.
         */
        private void clearBuffer() {
            pakData = null;
            System.gc();
        }

        /**
         * These counts fix the sizes of every table and must match the number of entries in each
         * pak.
         */
        private static final int NUM_STRINGS = 11;
        private static final int NUM_IMAGES = 230;
        private static final int NUM_DATAS = 8;
        private static final int NUM_SOUND = 17;

        /**
         * Values of the first byte of each sound block, read in createPlayer.
         */
        private static final int SOUND_MIDI = 0;
        private static final int SOUND_WAV = 1;
        private static final int SOUND_AMR = 2;

        /**
         * Per-slot states; RELEASE means still loaded but due to be freed at the start of the next
         * pass.
         */
        private static final int LOADING_NONE = 0;
        private static final int LOADING_REQUEST  = 1;
        private static final int LOADING_DONE  = 2;
        private static final int LOADING_RELEASE  = 3;

        // nStatus of Loader
        private static final int LOADER_STATE_NONE = 0;
        /**
         * Phases of update in order; NONE is idle and REQUEST means a pass is waiting to start.
         */
        private static final int LOADER_STATE_REQUEST = 1;
        private static final int LOADER_STATE_IMAGE = 2;
        private static final int LOADER_STATE_DATA = 3;
        private static final int LOADER_STATE_SOUND = 4;
        private static final int LOADER_STATE_FINISH = 5;

        // loading string table
        private String strings[];

        // Loaded resource tables
        private Image  images[];
        /**
         * Two-dimensional byte arrays: one raw block per slot, or null.
         */
        private byte[] dataBlocks[];
        private byte[] soundBlocks[];

        // Loading status table
        private int imageStates[];
        /**
         * State tables are the same length as the matching resource tables.
         */
        private int dataStates[];
        private int soundStates[];

        //The start position of the read
        private int imageOffsets[];
        /**
         * Each is NUM + 1 long; see init.
         */
        private int dataOffsets[];
        private int soundOffsets[];

        //Temporary buffer
        private byte pakData[];

        // status of Loader
        private int state;

        //current index
        private int imageIndex , dataIndex , soundIndex;

// ----------------------------------------------------
//   Public method
// ----------------------------------------------------

//Mark resources for loading and start the loading process
    public final void requestImage(int unImageID) {
            // Out-of-range ids are ignored, but the state still moves to REQUEST, so any request
            // call starts a new pass.
            if (unImageID >= 0 && unImageID < NUM_IMAGES) {
                // A slot waiting to be released is kept and made usable again without being
                // reloaded.
                if (imageStates[unImageID] == LOADING_RELEASE) {
                    imageStates[unImageID] = LOADING_DONE;
                } else if (imageStates[unImageID] != LOADING_DONE) {
                    imageStates[unImageID] = LOADING_REQUEST;
                }
            }
            // Setting this while a pass is running restarts that pass from the first image.
            state = LOADER_STATE_REQUEST;
    }

    public final void requestData(int unDataID) {
            if (unDataID >= 0 && unDataID < NUM_DATAS) {
                if (dataStates[unDataID] == LOADING_RELEASE) {
                    dataStates[unDataID] = LOADING_DONE;
                } else if (dataStates[unDataID] != LOADING_DONE) {
                    dataStates[unDataID] = LOADING_REQUEST;
                }
            }
            state = LOADER_STATE_REQUEST;
    }

    public final void requestSound(int unSoundID) {
             if (unSoundID >= 0 && unSoundID < NUM_SOUND) {
                if (soundStates[unSoundID] == LOADING_RELEASE) {
                    soundStates[unSoundID] = LOADING_DONE;
                } else if (soundStates[unSoundID] != LOADING_DONE) {
                    soundStates[unSoundID] = LOADING_REQUEST;
                }
            }
            state = LOADER_STATE_REQUEST;
    }

    /**
     * Only marks the slot; the image stays available until update next runs the REQUEST step.
     */
    public final void releaseImage(int unImageID) {
        if (unImageID >= 0 && unImageID < NUM_IMAGES) {
            // Slots still waiting to load (REQUEST) are left alone, so they will still load.
            if (imageStates[unImageID] == LOADING_DONE) {
                    imageStates[unImageID] = LOADING_RELEASE;
                }
        }
    }

    public final void releaseData(int unDataID) {
        if (unDataID >= 0 && unDataID < NUM_DATAS) {
            if (dataStates[unDataID] == LOADING_DONE) {
                    dataStates[unDataID] = LOADING_RELEASE;
                }
        }
    }

    public final void releaseSound(int unSoundID) {
        if (unSoundID >= 0 && unSoundID < NUM_SOUND) {
            if (soundStates[unSoundID] == LOADING_DONE) {
                    soundStates[unSoundID] = LOADING_RELEASE;
                }
        }
    }

    /**
     * The string is loaded again only by another loadString call.
     */
    public final void clearString(int unStringID) {
        if (unStringID >= 0 && unStringID < NUM_STRINGS) {
            if (strings[unStringID] != null) {
                strings[unStringID] = null;
            }
        }
    }
}
