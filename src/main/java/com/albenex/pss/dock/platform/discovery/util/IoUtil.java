package com.albenex.pss.dock.platform.discovery.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class IoUtil {

    public static void writeUtf8File(Path path, String text) throws IOException {
        Files.writeString(path, text, StandardCharsets.UTF_8);
    }

    public static BufferedReader utf8BufferedReader(Path path) throws IOException {
        return Files.newBufferedReader(path, StandardCharsets.UTF_8);
    }

    public static String readUtf8File(Path path) throws IOException {
        return Files.readString(path, StandardCharsets.UTF_8);
    }
}
