package unnamed;

/**
 * Turns a verified map file (header and blocks, without the digest) into MapData.
 */
public interface MapDecoder {
    MapData decode(byte[] bytes) throws MapException;
}
