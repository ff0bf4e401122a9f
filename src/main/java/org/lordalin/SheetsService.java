/*
 * Writes row lists into a named sheet of one fixed spreadsheet through the Google Sheets API. The
 * values client is built on the first call from application default credentials and kept in a
 * static field for later calls. Each write clears the sheet and then puts the rows from A1, so
 * rows left from a longer earlier write disappear.
 */
package org.lordalin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.SheetsScopes;
import com.google.api.services.sheets.v4.model.ClearValuesRequest;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

public class SheetsService {
    private static final String SPREADSHEET_ID = "YOUR_SPREADSHEET_ID";
    // The Sheets API's address; the setting points the bot elsewhere, e.g. at stubs/.
    private static final String ROOT_URL = System.getProperty("sheets.url", Sheets.DEFAULT_ROOT_URL);
    private static Sheets.Spreadsheets.Values values;

    // Replaces what the sheet holds with rows; failures go up unchecked.
    public static void writeDataToSheet(List<List<Object>> rows, String sheetName) {
        try {
            // If loading credentials throws, values stays null and the next call tries again.
            if (values == null) {
                GoogleCredentials credentials = GoogleCredentials.getApplicationDefault().createScoped(SheetsScopes.SPREADSHEETS);
                values = new Sheets.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                        new HttpCredentialsAdapter(credentials)).setApplicationName("WhyBot").setRootUrl(ROOT_URL).build()
                        .spreadsheets().values();
            }
            // Clearing first matters because update overwrites only the cells it covers: three old
            // rows followed by one new one would otherwise leave two stale rows.
            values.clear(SPREADSHEET_ID, sheetName, new ClearValuesRequest()).execute();
            // RAW stores values exactly as given, so a time like "20:00 01/12/2026" stays text
            // instead of being parsed by Sheets.
            values.update(SPREADSHEET_ID, sheetName + "!A1", new ValueRange().setValues(rows)).setValueInputOption("RAW").execute();
        } catch (IOException e) {
            // A failure after the clear leaves the sheet empty.
            throw new UncheckedIOException(e);
        }
    }
}
