package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads characters from the JSON array of the asset data: one object a character, with its id,
 * name, image, rgb and the effect values it uses; an effect left out is off.
 */
public class CharacterParser {

    /**
     * Returns the character with the given id, or null when none has it or the text is no such
     * array.
     */
    public static VoiceCharacter parse(String text, int id) {
        try {
            JSONArray characters = new JSONArray(text);
            for (int i = 0; i < characters.length(); i++) {
                JSONObject item = characters.getJSONObject(i);
                if (item.getInt("id") == id) {
                    return toCharacter(item);
                }
            }
        } catch (JSONException e) {
            LogUtils.log("CharacterParser", e.getMessage());
        }
        return null;
    }

    private static VoiceCharacter toCharacter(JSONObject item) throws JSONException {
        VoiceCharacter character = new VoiceCharacter(item.getInt("id"), item.getString("name"),
                item.getString("image"), item.optInt("pitch"), item.optInt("rate"));
        JSONArray rgb = item.optJSONArray("rgb");
        if (rgb != null) {
            character.rgb = new int[]{rgb.getInt(0), rgb.getInt(1), rgb.getInt(2)};
        }
        character.reverse = item.optBoolean("reverse");
        character.reverb = item.optInt("reverb");
        character.echo = item.optInt("echo");
        character.flanger = item.optInt("flanger");
        character.chorus = item.optInt("chorus");
        character.distortion = item.optInt("distortion");
        character.compressor = item.optInt("compressor");
        character.amplify = item.optInt("amplify");
        character.bassBoost = item.optInt("bassBoost");
        character.phaser = item.optInt("phaser");
        character.autoWah = item.optInt("autoWah");
        character.equalizerLow = item.optInt("equalizerLow");
        character.equalizerMid = item.optInt("equalizerMid");
        character.equalizerHigh = item.optInt("equalizerHigh");
        character.gargle = item.optInt("gargle");
        character.lowPass = item.optInt("lowPass");
        character.highPass = item.optInt("highPass");
        character.bandPass = item.optInt("bandPass");
        character.volume = item.optInt("volume");
        return character;
    }
}
