package cl.pelnorex.desktopfx.jee.ws;

import static org.junit.jupiter.api.Assertions.*;

import cl.pelnorex.desktopfx.jee.EmailGetProcedure;
import cl.pelnorex.desktopfx.jee.xml.UserChange;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** Each operation of the web service, as the container calls it, against the PostgreSQL schema. */
class DesktopFxWebTest {

    @Test
    void loginProfsListsTheUsersProfilesOnlyWithItsPassword() throws Exception {
        try (Harness h = new Harness()) {
            List<LoginProfsProfile> profiles = h.web().loginProfs(100).getProfiles();
            assertEquals(1, profiles.size());
            assertEquals(h.profile, profiles.get(0).getProfileCode());
            assertEquals("Tests", profiles.get(0).getProfileName());
            h.attributes.put("cl.pelnorex.web.security.userword", "wrong");
            assertTrue(h.web().loginProfs(100).getProfiles().isEmpty());
        }
    }

    @Test
    void loginReturnsTheUserProfileMenuCapacitiesAndTheStateOfTheLastLogout() throws Exception {
        try (Harness h = new Harness()) {
            h.sql("INSERT INTO desktopfx_object (login_id, type, name, bytes) VALUES (0, 4, ?, ?)", "M" + h.profile, new byte[] { 1, 2 });
            h.attributes.put("cl.pelnorex.web.security.termname", h.station + "-07");
            LoginResult first = h.web().login("SERIAL1");
            assertEquals("Ana", first.getFirstName());
            assertEquals("Tests", first.getProfileName());
            assertEquals(Integer.valueOf(20000101), first.getValidFrom());
            assertArrayEquals(new byte[] { 1, 2 }, first.getMenuXml());
            assertEquals("CAP", first.getCapacities().get(0).getCode());
            assertNull(first.getLoginState());
            // the first login takes the station's serial and both login dates
            assertEquals("SERIAL1", h.value("SELECT serieterm FROM desktopfx_station WHERE nombre = ?", h.station));
            String firstLogin = (String) h.value("SELECT fec_pri_log FROM desktopfx_user WHERE user_code = ?", h.user);
            assertEquals(firstLogin, h.value("SELECT fec_ult_log FROM desktopfx_user WHERE user_code = ?", h.user));

            h.web().logout(2, new byte[] { 9 });
            Thread.sleep(5);
            LoginResult second = h.web().login("SERIAL1");
            assertArrayEquals(new byte[] { 9 }, second.getLoginState());
            assertEquals(firstLogin, h.value("SELECT fec_pri_log FROM desktopfx_user WHERE user_code = ?", h.user));
            String lastLogin = (String) h.value("SELECT fec_ult_log FROM desktopfx_user WHERE user_code = ?", h.user);
            assertTrue(lastLogin.compareTo(firstLogin) > 0, lastLogin + " after " + firstLogin);
        }
    }

    @Test
    void loginCheckReturnsTheLoginData() throws Exception {
        try (Harness h = new Harness()) {
            LoginCheckResult result = h.web().loginCheck("SERIAL2");
            assertEquals("Test", result.getFatherName());
            assertEquals(Integer.valueOf(3), result.getProfileType());
            assertEquals(1, result.getCapacities().size());
        }
    }

    @Test
    void objectsAreSetListedRenamedAndDeletedPerLevel() throws Exception {
        try (Harness h = new Harness()) {
            DesktopFxWeb web = h.web();
            web.objectSet(-1, 3, "A", new byte[] { 7 });
            web.objectSet(-1, 3, "A", new byte[] { 8 });
            assertArrayEquals(new byte[] { 8 }, web.objectGet(-1, 3, "A").getBytes());
            assertEquals(List.of("A"), names(web.objectDir(-1, 3, "", 100)));
            web.objectRen(-1, 3, "A", "B");
            assertEquals(List.of("B"), names(web.objectDir(-1, 3, "", 100)));
            web.objectDel(-1, 3, "B");
            assertTrue(web.objectDir(-1, 3, "", 100).getItems().isEmpty());
        }
    }

    @Test
    void anObjectMissingAtOneLevelIsFoundAtAnother() throws Exception {
        try (Harness h = new Harness()) {
            DesktopFxWeb web = h.web();
            String name = "G" + h.profile;
            h.sql("INSERT INTO desktopfx_object (login_id, type, name, bytes) VALUES (0, 3, ?, ?)", name, new byte[] { 5 });
            ObjectGetResult user = web.objectGet(-1, 3, name);
            assertNull(user.getBytes());
            assertArrayEquals(new byte[] { 5 }, user.getGbytes());
            assertArrayEquals(new byte[] { 5 }, web.objectGet(-2, 3, name).getBytes());
            web.objectSet(0, 3, "P", new byte[] { 6 });
            assertArrayEquals(new byte[] { 6 }, web.objectGet(0, 3, "P").getBytes());
            assertNull(web.objectGet(-1, 3, "P").getBytes());
        }
    }

    @Test
    void multicastsAreListedFetchedAndAnswered() throws Exception {
        try (Harness h = new Harness()) {
            BigDecimal id = (BigDecimal) h.value("INSERT INTO desktopfx_multicast (name, message, valid_from, attachment, user_code)"
                + " VALUES ('News', 'Hello', localtimestamp - interval '1 minute', ?, ?) RETURNING id", new byte[] { 3 }, h.user);
            DesktopFxWeb web = h.web();
            MulticastDirResult dir = web.multicastDir(new Date(System.currentTimeMillis() - 3600000L), 100);
            assertNotNull(dir.getReceiveTime());
            assertNotNull(dir.getTransmitTime());
            MulticastDirItem item = dir.getItems().stream().filter(i -> id.equals(i.getId())).findFirst().orElseThrow();
            assertEquals("Hello", item.getMessage());
            assertTrue(web.multicastDir(item.getValidFrom(), 100).getItems().stream().noneMatch(i -> id.equals(i.getId())));
            assertArrayEquals(new byte[] { 3 }, web.multicastGet(id).getAttachment());
            BigDecimal response = web.mresponseAdd(id, new Date(), "Seen", "text/plain", new byte[] { 4 }).getTresponseId();
            assertEquals("Seen", h.value("SELECT message FROM desktopfx_mresponse WHERE id = ? AND user_code = ?", response, h.user));
        }
    }

    @Test
    void emailIsSetAndReadAsEmailSendReadsIt() throws Exception {
        try (Harness h = new Harness()) {
            assertEquals(Integer.valueOf(1), h.web().emailSet("ana@example.test").getUpdated());
            assertEquals("ana@example.test", EmailGetProcedure.getEmail(h.dataSource, h.user).getEmailAddr());
        }
    }

    @Test
    void wordSetStoresTheNewPasswordAndKeepsTheOldOne() throws Exception {
        try (Harness h = new Harness()) {
            UserChange change = new UserChange();
            change.userWord = "newsecret";
            assertEquals(Integer.valueOf(1), h.web().wordSet(encrypt(change)).getUpdated());
            assertEquals("newsecret", h.value("SELECT password FROM desktopfx_user WHERE user_code = ?", h.user));
            assertEquals("secret", h.value("SELECT psw_ultimas1 FROM desktopfx_user WHERE user_code = ?", h.user));
        }
    }

    private static List<String> names(ObjectDirResult result) {
        return result.getItems().stream().map(ObjectDirItem::getName).collect(Collectors.toList());
    }

    // The client's side of SecureXmlDecoder: 4 header bytes and the gzipped XML, AES-encrypted
    private static byte[] encrypt(UserChange change) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(new byte[4]);
        try (GZIPOutputStream gzip = new GZIPOutputStream(plain)) {
            UserChange.getJAXBContext().createMarshaller().marshal(change, gzip);
        }
        byte[] iv = { -21, 117, -6, -16, 104, 93, 55, 37, 18, -94, 82, 41, 118, 112, 98, -23 };
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain.toByteArray());
    }
}
