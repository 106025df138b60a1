package pi;

import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules that KnnTargeting.load holds a model file to. */
public class KnnTargetingTest {

    /** A model file of one enemy, as KnnTargeting.save writes it. */
    static File model(int magic, int version, int samples, double guessFactor, boolean trailing) throws IOException {
        File file = File.createTempFile("knn", ".dat");
        file.deleteOnExit();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(magic);
            out.writeInt(version);
            out.writeLong(samples);
            out.writeInt(1);
            out.writeUTF("sample.Walls");
            out.writeInt(samples);
            for (int sample = 0; sample < samples; sample++) {
                for (int feature = 0; feature < 5; feature++) out.writeDouble(0.5);
                out.writeDouble(guessFactor);
                out.writeLong(sample);
            }
            if (trailing) out.writeByte(0);
        }
        return file;
    }

    @Test
    public void malformedModelsAreRefused() throws IOException {
        File[] malformed = {
            model(0x12345678, 1, 1, 0, false),
            model(0x50424B4E, 2, 1, 0, false),
            model(0x50424B4E, 1, 901, 0, false),
            model(0x50424B4E, 1, 1, 1.5, false),
            model(0x50424B4E, 1, 1, 0, true),
        };
        for (int index = 0; index < malformed.length; index++) {
            try {
                new KnnTargeting().load(malformed[index]);
                fail("malformed model " + index + " loaded");
            } catch (IOException expected) {
                // refused, as wanted
            }
        }
        // The same file, well formed, loads; this marks the shared model loaded, so it comes last.
        new KnnTargeting().load(model(0x50424B4E, 1, 1, 0, false));
    }
}
