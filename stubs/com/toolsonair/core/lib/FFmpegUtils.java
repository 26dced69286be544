// Stand-in for the host library's FFmpegUtils (the library can't be had): the ffmpeg and ffprobe programs that
// JavaCV's ffmpeg jar ships, and the format and codec lists of the units, whose index 0 keeps the input's own.
package com.toolsonair.core.lib;

import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.port.index.IndexPort;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.ffmpeg;
import org.bytedeco.ffmpeg.ffprobe;
import org.bytedeco.javacpp.Loader;

public final class FFmpegUtils {
    public static String[] ffmpegFormat = { "keep", "avi", "matroska", "mov", "mp4", "mpegts", "mxf", "webm" };
    public static String[] ffmpegFormatNames = { "Keep input format", "AVI (Audio Video Interleaved)", "Matroska",
            "QuickTime / MOV", "MP4 (MPEG-4 Part 14)", "MPEG-TS (MPEG-2 Transport Stream)", "MXF (Material eXchange Format)", "WebM" };
    public static String[] ffmpegCodec = { "keep", "h264", "hevc", "mpeg2video", "mpeg4", "mjpeg", "prores", "dnxhd", "vp9" };
    public static String[] ffmpegCodecNames = { "Keep input codec", "H.264 / AVC", "H.265 / HEVC", "MPEG-2 video",
            "MPEG-4 part 2", "Motion JPEG", "Apple ProRes", "Avid DNxHD", "Google VP9" };

    private FFmpegUtils() {
    }

    /** The folder of the bundled ffmpeg and ffprobe, both extracted there. */
    public static String getFFPath(UnitPlugin _unit) {
        getFFprobeExecutablePath(_unit);
        return new File(getFFmpegExecutablePath(_unit)).getParent();
    }

    public static String getFFmpegExecutablePath(UnitPlugin _unit) {
        return Loader.load(ffmpeg.class);
    }

    public static String getFFprobeExecutablePath(UnitPlugin _unit) {
        return Loader.load(ffprobe.class);
    }

    /** No ffmbc ships with JavaCV: the path it would have beside ffmpeg. */
    public static String getFFmbcExecutablePath(UnitPlugin _unit) {
        return getFFPath(_unit) + File.separator + "ffmbc";
    }

    /** Index of the format in the items (null: ffmpegFormat); the name may be a comma list as ffprobe gives it. 0 when none matches. */
    public static int getFormatIndex(String[] _items, String _name) {
        return indexOf(_items == null ? ffmpegFormat : _items, _name);
    }

    /** Index of the codec in the items (null: ffmpegCodec). 0 when none matches. */
    public static int getCodecIndex(String[] _items, String _name) {
        return indexOf(_items == null ? ffmpegCodec : _items, _name);
    }

    private static int indexOf(String[] _items, String _names) {
        for (String name : _names.split(",")) {
            for (int i = 1; i < _items.length; i++) {
                if (_items[i].equalsIgnoreCase(name.trim())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** File ending of the format at that index; index 0 keeps the input's extension. */
    public static String getUniqueFormatEnding(int _index, String _inputExtension) {
        if (_index <= 0) {
            return _inputExtension;
        }
        switch (ffmpegFormat[_index]) {
        case "matroska":
            return "mkv";
        case "mpegts":
            return "ts";
        default:
            return ffmpegFormat[_index];
        }
    }

    /** Reads "short;Long name" lines into the format lists and into both ports. */
    public static void loadFormatConfigurationFile(IndexPort _shortPort, IndexPort _namePort, String _file) {
        String[][] lists = readConfigurationFile(_file, ffmpegFormat[0], ffmpegFormatNames[0]);
        if (lists != null) {
            ffmpegFormat = lists[0];
            ffmpegFormatNames = lists[1];
            _shortPort.setItems(ffmpegFormat);
            _namePort.setItems(ffmpegFormatNames);
        }
    }

    /** Reads "short;Long name" lines into the codec lists and into both ports. */
    public static void loadCodecConfigurationFile(IndexPort _shortPort, IndexPort _namePort, String _file) {
        String[][] lists = readConfigurationFile(_file, ffmpegCodec[0], ffmpegCodecNames[0]);
        if (lists != null) {
            ffmpegCodec = lists[0];
            ffmpegCodecNames = lists[1];
            _shortPort.setItems(ffmpegCodec);
            _namePort.setItems(ffmpegCodecNames);
        }
    }

    private static String[][] readConfigurationFile(String _file, String _firstShort, String _firstName) {
        List<String> shorts = new ArrayList<>(List.of(_firstShort));
        List<String> names = new ArrayList<>(List.of(_firstName));
        try {
            for (String line : Files.readAllLines(Paths.get(_file))) {
                if (!line.isBlank()) {
                    String[] parts = line.split(";", 2);
                    shorts.add(parts[0].trim());
                    names.add(parts[parts.length - 1].trim());
                }
            }
        } catch (IOException _e) {
            Logging.logException("Could not read configuration file " + _file + ": ", _e);
            return null;
        }
        return new String[][] { shorts.toArray(new String[0]), names.toArray(new String[0]) };
    }
}
