package com.mivorio.dev786971.fatimatachtoukt.app909825;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its SHOUTcast server's /7.html page: one comma list of
 * current listeners, status, peak, max, unique listeners, bitrate and the song title.
 */
public final class UrlTrackInfoTask extends TrackInfoTask {
    private static final int TIMEOUT_MS = 15000;

    public UrlTrackInfoTask(final Callbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected ListenerStats doInBackground(final String... params) {
        HttpURLConnection connection = null;
        try {
            // The page sits at the server root, whatever path the stream url has.
            connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
            // The server sends the audio stream instead of the page to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            final StringBuilder page = new StringBuilder();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null)
                    page.append(line);
            } finally {
                reader.close();
            }
            // Markup dropped and entities decoded, the body text is the comma list.
            final String[] fields = Html.fromHtml(page.toString()).toString().trim().split(",", 7);
            // The title is last and may itself hold commas, hence the limit.
            if (fields.length < 7)
                return null;
            return new ListenerStats(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static int number(final String field) {
        return Integer.parseInt(field.trim());
    }
}
