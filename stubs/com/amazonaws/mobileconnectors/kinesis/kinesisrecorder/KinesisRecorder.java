/*
 * Stand-in for the AWS Mobile SDK's Kinesis recorder (outside analytics service): saved records
 * wait in its folder until submitAllRecords sends them as one batch, here to the game server
 * stand-in's stats path, each with its stream. It records and prints each call.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import standin.Recorder;
import standin.StatsPath;

public class KinesisRecorder {
    private static final Recorder sent = new Recorder("aws kinesis");
    private final File records;

    public KinesisRecorder(File directory, Regions region, CognitoCachingCredentialsProvider credentials) {
        directory.mkdirs();
        records = new File(directory, "records.jsonl");
    }

    public synchronized void saveRecord(String data, String streamName) {
        sent.record("saveRecord " + streamName + " " + data);
        try {
            String line = new JSONObject().put("stream", streamName).put("data", data) + "\n";
            Files.write(records.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | JSONException e) {
            sent.record("saveRecord failed: " + e.getMessage());
        }
    }

    public synchronized void submitAllRecords() {
        JSONArray batch = new JSONArray();
        try {
            if (records.exists()) {
                for (String line : Files.readAllLines(records.toPath(), StandardCharsets.UTF_8)) {
                    batch.put(new JSONObject(line));
                }
                Files.delete(records.toPath());
            }
        } catch (IOException | JSONException e) {
            sent.record("submitAllRecords failed: " + e.getMessage());
            return;
        }
        sent.record("submitAllRecords " + batch.length());
        if (batch.length() > 0) {
            StatsPath.deliver(sent, batch);
        }
    }
}
