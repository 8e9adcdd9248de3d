package fm.pelnofen.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stand-in for the audio SDK's common library (not served by any registry): an object as the bytes
 * of Java serialization.
 */
public final class SerializationUtil {
    private SerializationUtil() {
    }

    public static byte[] toBlob(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }
}
