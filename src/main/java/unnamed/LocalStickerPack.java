package unnamed;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sticker pack kept on the device (the "tgStickers" packs), one folder per pack under the app's
 * "tg_stickers" directory, named by the pack's index: the images 0.webp, 1.webp, ..., an optional
 * "title" file and an optional "words.json" ({"word": [sticker positions]}) for suggestions.
 */
public class LocalStickerPack {
    public int index;
    public String title;
    public int stickerCount;
    public Map<String, List<Integer>> wordIndex = new HashMap<>();
    private File dir;

    private LocalStickerPack(File dir) throws Exception {
        this.dir = dir;
        index = Integer.parseInt(dir.getName());
        File titleFile = new File(dir, "title");
        title = titleFile.exists() ? new String(Files.readAllBytes(titleFile.toPath()), StandardCharsets.UTF_8).trim() : dir.getName();
        while (getStickerFile(stickerCount).exists())
            stickerCount++;
        File words = new File(dir, "words.json");
        if (words.exists()) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(words.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String word = it.next();
                JSONArray positions = json.getJSONArray(word);
                List<Integer> list = new ArrayList<>();
                for (int i = 0; i < positions.length(); i++)
                    list.add(positions.getInt(i));
                wordIndex.put(word.toLowerCase(), list);
            }
        }
    }

    public File getStickerFile(int position) {
        return new File(dir, position + ".webp");
    }

    public static File getRoot(Context context) {
        return context.getDir("tg_stickers", Context.MODE_PRIVATE);
    }

    /**
     * Every pack on the device, by index; folders that are not packs are skipped.
     */
    public static List<LocalStickerPack> loadAll(Context context) {
        List<LocalStickerPack> packs = new ArrayList<>();
        File[] dirs = getRoot(context).listFiles(File::isDirectory);
        if (dirs == null) return packs;
        for (File dir : dirs) {
            try {
                packs.add(new LocalStickerPack(dir));
            } catch (Exception e) {
                Logger.log("stickers", "Not a sticker pack: " + dir);
            }
        }
        packs.sort((a, b) -> Integer.compare(a.index, b.index));
        return packs;
    }
}
