package com.zalmetor.boysskinsforminecraft.db.tables.items;

/**
 * A sound of the app: its id and its value, the asset path of its file.
 */
public class Sound {

    /**
     * The asset file name; init(id) matches it to pick the starting sound.
     */
    private final String soundId;
    private final String value;

    public Sound(String soundId, String value) {
        this.soundId = soundId;
        this.value = value;
    }

    public String getSoundId() {
        return soundId;
    }

    public String getValue() {
        return value;
    }
}
