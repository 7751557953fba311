package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;

import java.math.BigDecimal;

/**
 * Objeto almacenado cuyo contenido se guarda comprimido.
 */
final class ContentItem extends StoredItem {
    /**
     * Compressed bytes as read from or written to the database. The text shown to the user is
     * derived from them on demand.
     */
    private final byte[] data;
    private String contentCache;

    /**
     * Crea un nuevo objeto almacenado en la base de datos.
     */
    ContentItem(ObjectBrowser browser, BigDecimal scale, String user, byte[] data) {
        super(browser, scale, user);
        this.data = data;
    }

    /**
     * Obtiene los datos comprimidos del objeto almacenado.
     */
    final byte[] getScale() {
        return data;
    }

    /**
     * Retorna los datos almacenados en el objeto en formato XML.
     */
    @Override
    final String getUrl() throws Exception {
        // Decompression and decoding run once, and later calls return the cached string. If they
        // throw, the cache stays null and the next call tries again.
        if (contentCache == null) {
            contentCache = AppUtil.toText(AppUtil.decompress(data));
        }
        return contentCache;
    }
}
