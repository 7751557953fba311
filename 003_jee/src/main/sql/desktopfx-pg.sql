-- PELNOREX DesktopFX: PostgreSQL schema read by the server (003_jee) and written by the loader (004_loader)

-- Tables written by the loader
CREATE TABLE desktopfx_plugin (
  id       BIGSERIAL PRIMARY KEY,
  name     VARCHAR(128) NOT NULL UNIQUE,
  enabled  SMALLINT NOT NULL DEFAULT 1,
  xml      TEXT NOT NULL,
  modified TIMESTAMP NOT NULL DEFAULT now()
);
CREATE TABLE desktopfx_object (
  id       BIGSERIAL PRIMARY KEY,
  login_id NUMERIC NOT NULL,
  type     INTEGER NOT NULL,
  name     VARCHAR(128) NOT NULL,
  bytes    BYTEA,
  modified TIMESTAMP NOT NULL DEFAULT now(),
  UNIQUE (login_id, type, name)
);

-- Tables read and written by the server's procedures (column names = the cursor columns the server reads)

-- Users (user_get), with the person data that login returns
CREATE TABLE desktopfx_user (
  user_code      VARCHAR(30) PRIMARY KEY,
  estado         VARCHAR(2) NOT NULL DEFAULT 'HA',     -- HA = enabled
  familia        VARCHAR(10) NOT NULL,                 -- access type, as the station's (ASI = any)
  nombres        VARCHAR(60),
  apellido_pat   VARCHAR(60),
  apellido_mat   VARCHAR(60),
  fec_cre_usu    VARCHAR(26),                          -- yyyy-MM-dd:HH:mm:ss.SSSSSS
  fec_pri_log    VARCHAR(26),
  fec_ult_log    VARCHAR(26),
  fec_vig_desd   INTEGER,                              -- yyyymmdd
  fec_vig_hast   INTEGER,
  password       VARCHAR(200),
  psw_tipo       VARCHAR(3),                           -- CAD = expires, NCA = never expires
  psw_estado     VARCHAR(3) NOT NULL DEFAULT 'VIG',    -- VIG = valid, EXP = expired
  psw_vig_desd   INTEGER,
  psw_dias_caduc INTEGER NOT NULL DEFAULT 0,
  psw_ultimas1   VARCHAR(200),
  psw_ultimas2   VARCHAR(200),
  psw_ultimas3   VARCHAR(200),
  psw_ultimas4   VARCHAR(200),
  psw_ultimas5   VARCHAR(200),
  psw_ultimas6   VARCHAR(200),
  email          VARCHAR(200),
  error_login    INTEGER NOT NULL DEFAULT 0,
  fec_err_log    VARCHAR(26),
  user_rut       VARCHAR(20),
  job_title      VARCHAR(60),
  street         VARCHAR(100),
  commune        VARCHAR(60),
  city           VARCHAR(60),
  region         VARCHAR(60),
  country        VARCHAR(60),
  phone1         VARCHAR(30),
  phone2         VARCHAR(30),
  fax            VARCHAR(30),
  user_realm     VARCHAR(60),
  company_rut    VARCHAR(20),
  billing_type   VARCHAR(20),
  billing_code   VARCHAR(20),
  contract_code  VARCHAR(20),
  contract_annex VARCHAR(20)
);

-- Profiles (profile_get); menu/service/props name the loader's GLOBAL objects that login returns
CREATE TABLE desktopfx_profile (
  profile_code  INTEGER PRIMARY KEY,
  expires       INTEGER,
  familia       VARCHAR(10),
  prog_ini      VARCHAR(100),
  name          VARCHAR(100),
  priv_men      VARCHAR(200),
  priv_varl     VARCHAR(200),
  priv_varm     VARCHAR(200),
  priv_regl     VARCHAR(200),
  priv_regm     VARCHAR(200),
  indicadores   VARCHAR(200),
  term1 VARCHAR(30), term2 VARCHAR(30), term3 VARCHAR(30), term4 VARCHAR(30),     -- allowed stations (none = any)
  term5 VARCHAR(30), term6 VARCHAR(30), term7 VARCHAR(30), term8 VARCHAR(30),
  term9 VARCHAR(30), term10 VARCHAR(30), term11 VARCHAR(30), term12 VARCHAR(30),
  term13 VARCHAR(30), term14 VARCHAR(30), term15 VARCHAR(30), term16 VARCHAR(30),
  profile_type  INTEGER DEFAULT 0,
  profile_realm VARCHAR(60),
  office_type   INTEGER DEFAULT 0,
  menu_name     VARCHAR(128),                          -- object TYPE 4
  service_name  VARCHAR(128),                          -- object TYPE 5
  props_name    VARCHAR(128)                           -- object TYPE 1
);

-- Profiles of each user (profiles_get), with the desktop state kept by logout
CREATE TABLE desktopfx_user_profile (
  user_code    VARCHAR(30) NOT NULL REFERENCES desktopfx_user ON DELETE CASCADE,
  profile_code INTEGER NOT NULL REFERENCES desktopfx_profile ON DELETE CASCADE,
  last_desktop INTEGER,
  login_state  BYTEA,
  PRIMARY KEY (user_code, profile_code)
);

-- Stations (station_get)
CREATE TABLE desktopfx_station (
  nombre         VARCHAR(30) PRIMARY KEY,
  familia        VARCHAR(10) NOT NULL,                 -- ASI = any access type
  serieterm      VARCHAR(30),                          -- set by the first login
  direccion_ip   VARCHAR(60),
  nombre_usuario VARCHAR(30),
  ubicacion      VARCHAR(100),
  tipo           VARCHAR(10),
  habilitado     CHAR(1) NOT NULL DEFAULT 'S'          -- S = enabled
);

-- Capacities of each profile (login)
CREATE TABLE desktopfx_capacity (
  profile_code INTEGER NOT NULL REFERENCES desktopfx_profile ON DELETE CASCADE,
  code         VARCHAR(30) NOT NULL,
  name         VARCHAR(100),
  type         INTEGER,
  value        VARCHAR(200),
  PRIMARY KEY (profile_code, code)
);

-- Scopes of desktopfx_object.login_id: 0 = GLOBAL (the loader's), others made by object_set
CREATE SEQUENCE desktopfx_login_sq;
CREATE TABLE desktopfx_login (
  login_id     NUMERIC PRIMARY KEY DEFAULT nextval('desktopfx_login_sq'),
  level        INTEGER NOT NULL,                      -- -2 GLOBAL, -1 USER, 0 PROFILE
  user_code    VARCHAR(30),
  profile_code INTEGER,
  UNIQUE (level, user_code, profile_code)
);
INSERT INTO desktopfx_login (login_id, level) VALUES (0, -2);

-- Server messages (multicast_dir/get) and their answers (mresponse_add); no user/profile = to all
CREATE SEQUENCE desktopfx_multicast_sq;
CREATE TABLE desktopfx_multicast (
  id              NUMERIC PRIMARY KEY DEFAULT nextval('desktopfx_multicast_sq'),
  name            VARCHAR(100),
  message         VARCHAR(4000),
  valid_from      TIMESTAMP(3) NOT NULL DEFAULT localtimestamp,  -- milliseconds, as the client sends it back
  valid_to        TIMESTAMP(3),
  attachment_type VARCHAR(100),
  attachment      BYTEA,
  user_code       VARCHAR(30),
  profile_code    INTEGER
);
CREATE SEQUENCE desktopfx_mresponse_sq;
CREATE TABLE desktopfx_mresponse (
  id              NUMERIC PRIMARY KEY DEFAULT nextval('desktopfx_mresponse_sq'),
  multicast_id    NUMERIC NOT NULL REFERENCES desktopfx_multicast ON DELETE CASCADE,
  user_code       VARCHAR(30),
  profile_code    INTEGER,
  station_code    VARCHAR(30),
  request_time    TIMESTAMP,
  message         VARCHAR(4000),
  attachment_type VARCHAR(100),
  attachment      BYTEA,
  created         TIMESTAMP NOT NULL DEFAULT localtimestamp
);

-- Startup configuration (startup): the highest version is served
CREATE TABLE desktopfx_startup (
  version INTEGER PRIMARY KEY,
  bytes   BYTEA,
  digest  BYTEA
);

-- The server's procedures: functions with the parameters the server registers, in the same order;
-- cursors are OUT refcursor (read inside a transaction)

-- login_id of an object scope (level, user, profile); create = make it when missing
CREATE FUNCTION desktopfx$login_id(p_level INTEGER, p_user VARCHAR, p_profile INTEGER, p_create BOOLEAN) RETURNS NUMERIC AS $$
DECLARE
  v_user VARCHAR := CASE WHEN p_level = -1 THEN p_user END;
  v_profile INTEGER := CASE WHEN p_level = 0 THEN p_profile END;
  v_id NUMERIC;
BEGIN
  IF p_level = -2 THEN
    RETURN 0;
  END IF;
  SELECT login_id INTO v_id FROM desktopfx_login
   WHERE level = p_level AND user_code IS NOT DISTINCT FROM v_user AND profile_code IS NOT DISTINCT FROM v_profile;
  IF v_id IS NULL AND p_create THEN
    INSERT INTO desktopfx_login (level, user_code, profile_code) VALUES (p_level, v_user, v_profile) RETURNING login_id INTO v_id;
  END IF;
  RETURN v_id;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION desktopfx$user_get(p_code VARCHAR, OUT users REFCURSOR) AS $$
BEGIN
  OPEN users FOR SELECT * FROM desktopfx_user WHERE user_code = p_code;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION desktopfx$profile_get(p_code INTEGER, OUT profiles REFCURSOR) AS $$
BEGIN
  OPEN profiles FOR SELECT * FROM desktopfx_profile WHERE profile_code = p_code;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION desktopfx$profiles_get(p_user VARCHAR, OUT profiles REFCURSOR) AS $$
BEGIN
  OPEN profiles FOR SELECT profile_code FROM desktopfx_user_profile WHERE user_code = p_user ORDER BY profile_code;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION desktopfx$station_get(p_code VARCHAR, OUT stations REFCURSOR) AS $$
BEGIN
  OPEN stations FOR SELECT * FROM desktopfx_station WHERE nombre = p_code;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION desktopfx$serial_set(p_station VARCHAR, p_serial VARCHAR) RETURNS VOID AS $$
  UPDATE desktopfx_station SET serieterm = p_serial WHERE nombre = p_station
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$word_state(p_user VARCHAR, p_state VARCHAR) RETURNS VOID AS $$
  UPDATE desktopfx_user SET psw_estado = p_state WHERE user_code = p_user
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$error_set(p_user VARCHAR, p_errors INTEGER, p_time VARCHAR) RETURNS VOID AS $$
  UPDATE desktopfx_user SET error_login = p_errors, fec_err_log = nullif(p_time, '') WHERE user_code = p_user
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$dates_set(p_user VARCHAR, p_ult_log VARCHAR, p_prim_log VARCHAR) RETURNS VOID AS $$
  UPDATE desktopfx_user SET fec_ult_log = p_ult_log, fec_pri_log = p_prim_log WHERE user_code = p_user
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$word_set(p_user VARCHAR, p_word VARCHAR, OUT updated INTEGER) AS $$
  WITH u AS (
    UPDATE desktopfx_user SET password = p_word, psw_estado = 'VIG', psw_vig_desd = to_char(localtimestamp, 'YYYYMMDD')::INTEGER,
           psw_ultimas6 = psw_ultimas5, psw_ultimas5 = psw_ultimas4, psw_ultimas4 = psw_ultimas3,
           psw_ultimas3 = psw_ultimas2, psw_ultimas2 = psw_ultimas1, psw_ultimas1 = password
     WHERE user_code = p_user RETURNING 1)
  SELECT count(*)::INTEGER FROM u
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$email_get(p_user VARCHAR, OUT email VARCHAR) AS $$
  SELECT email FROM desktopfx_user WHERE user_code = p_user
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$email_set(p_user VARCHAR, p_email VARCHAR, OUT updated INTEGER) AS $$
  WITH u AS (UPDATE desktopfx_user SET email = p_email WHERE user_code = p_user RETURNING 1)
  SELECT count(*)::INTEGER FROM u
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$login_profs(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_word VARCHAR, p_max INTEGER,
  OUT profiles REFCURSOR) AS $$
BEGIN
  OPEN profiles FOR SELECT p.profile_code, p.name AS profile_name
    FROM desktopfx_user u
    JOIN desktopfx_user_profile up ON up.user_code = u.user_code
    JOIN desktopfx_profile p ON p.profile_code = up.profile_code
   WHERE u.user_code = p_user AND u.password = p_word
   ORDER BY p.profile_code LIMIT CASE WHEN p_max > 0 THEN p_max END;
END $$ LANGUAGE plpgsql;

-- login: the user's, profile's and station's data, the loader's objects named by the profile, and the capacities
CREATE FUNCTION desktopfx$login(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_word VARCHAR, p_serial VARCHAR,
  OUT first_name VARCHAR, OUT father_name VARCHAR, OUT mother_name VARCHAR, OUT user_rut VARCHAR, OUT job_title VARCHAR,
  OUT valid_from INTEGER, OUT valid_to INTEGER,
  OUT street VARCHAR, OUT commune VARCHAR, OUT city VARCHAR, OUT region VARCHAR, OUT country VARCHAR,
  OUT email VARCHAR, OUT phone1 VARCHAR, OUT phone2 VARCHAR, OUT fax VARCHAR, OUT user_realm VARCHAR,
  OUT company_rut VARCHAR, OUT billing_type VARCHAR, OUT billing_code VARCHAR, OUT contract_code VARCHAR, OUT contract_annex VARCHAR,
  OUT profile_name VARCHAR, OUT profile_type INTEGER, OUT privileges VARCHAR, OUT profile_realm VARCHAR,
  OUT menu_name VARCHAR, OUT menu_data BYTEA, OUT local_type INTEGER, OUT login_data BYTEA, OUT service_data BYTEA,
  OUT profile_data BYTEA, OUT system_data BYTEA, OUT capacities REFCURSOR) AS $$
DECLARE
  v_service VARCHAR;
  v_props VARCHAR;
BEGIN
  SELECT u.nombres, u.apellido_pat, u.apellido_mat, u.user_rut, u.job_title, u.fec_vig_desd, u.fec_vig_hast,
         u.street, u.commune, u.city, u.region, u.country, u.email, u.phone1, u.phone2, u.fax, u.user_realm,
         u.company_rut, u.billing_type, u.billing_code, u.contract_code, u.contract_annex,
         p.name, p.profile_type, concat(p.priv_men, p.priv_varl, p.priv_varm, p.priv_regl, p.priv_regm), p.profile_realm,
         p.menu_name, p.office_type, up.login_state, p.service_name, p.props_name
    INTO first_name, father_name, mother_name, user_rut, job_title, valid_from, valid_to,
         street, commune, city, region, country, email, phone1, phone2, fax, user_realm,
         company_rut, billing_type, billing_code, contract_code, contract_annex,
         profile_name, profile_type, privileges, profile_realm,
         menu_name, local_type, login_data, v_service, v_props
    FROM desktopfx_user u
    JOIN desktopfx_user_profile up ON up.user_code = u.user_code
    JOIN desktopfx_profile p ON p.profile_code = up.profile_code
   WHERE p.profile_code = p_profile AND (u.user_code = p_user AND u.password = p_word    -- "$station": user _ANONYMOUS
      OR left(p_user, 1) = '$' AND u.user_code = '_ANONYMOUS');
  SELECT bytes INTO menu_data FROM desktopfx_object WHERE login_id = 0 AND type = 4 AND name = menu_name;
  SELECT bytes INTO service_data FROM desktopfx_object WHERE login_id = 0 AND type = 5 AND name = v_service;
  SELECT bytes INTO profile_data FROM desktopfx_object WHERE login_id = 0 AND type = 1 AND name = v_props;
  SELECT bytes INTO system_data FROM desktopfx_object WHERE login_id = 0 AND type = 1 AND name = 'SYSTEM';
  OPEN capacities FOR SELECT c.code, c.name, c.type, c.value FROM desktopfx_capacity c
   WHERE c.profile_code = p_profile AND profile_name IS NOT NULL ORDER BY c.code;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION desktopfx$login_check(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_word VARCHAR, p_serial VARCHAR,
  OUT first_name VARCHAR, OUT father_name VARCHAR, OUT mother_name VARCHAR, OUT user_rut VARCHAR, OUT job_title VARCHAR,
  OUT valid_from INTEGER, OUT valid_to INTEGER,
  OUT street VARCHAR, OUT commune VARCHAR, OUT city VARCHAR, OUT region VARCHAR, OUT country VARCHAR,
  OUT email VARCHAR, OUT phone1 VARCHAR, OUT phone2 VARCHAR, OUT fax VARCHAR, OUT user_realm VARCHAR,
  OUT company_rut VARCHAR, OUT billing_type VARCHAR, OUT billing_code VARCHAR, OUT contract_code VARCHAR, OUT contract_annex VARCHAR,
  OUT profile_name VARCHAR, OUT profile_type INTEGER, OUT privileges VARCHAR, OUT profile_realm VARCHAR,
  OUT menu_name VARCHAR, OUT menu_data BYTEA, OUT local_type INTEGER, OUT login_data BYTEA, OUT service_data BYTEA,
  OUT profile_data BYTEA, OUT system_data BYTEA, OUT capacities REFCURSOR) AS $$
  SELECT * FROM desktopfx$login(p_user, p_profile, p_station, p_word, p_serial)
$$ LANGUAGE sql;

-- logout: keeps the last desktop and its state for the next login
CREATE FUNCTION desktopfx$logout(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_last_desktop INTEGER, p_state BYTEA)
RETURNS VOID AS $$
  UPDATE desktopfx_user_profile SET last_desktop = p_last_desktop, login_state = p_state
   WHERE user_code = p_user AND profile_code = p_profile
$$ LANGUAGE sql;

-- Objects per level: bytes at the level asked, gbytes at the GLOBAL level
CREATE FUNCTION desktopfx$object_get(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_level INTEGER, p_type INTEGER, p_name VARCHAR,
  OUT bytes BYTEA, OUT gbytes BYTEA) AS $$
  SELECT (SELECT o.bytes FROM desktopfx_object o
           WHERE o.login_id = desktopfx$login_id(p_level, p_user, p_profile, false) AND o.type = p_type AND o.name = p_name),
         (SELECT o.bytes FROM desktopfx_object o WHERE o.login_id = 0 AND o.type = p_type AND o.name = p_name)
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$object_set(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_level INTEGER, p_type INTEGER, p_name VARCHAR,
  p_bytes BYTEA) RETURNS VOID AS $$
DECLARE
  v_id NUMERIC := desktopfx$login_id(p_level, p_user, p_profile, true);
BEGIN
  UPDATE desktopfx_object SET bytes = p_bytes, modified = now() WHERE login_id = v_id AND type = p_type AND name = p_name;
  IF NOT FOUND THEN
    INSERT INTO desktopfx_object (login_id, type, name, bytes) VALUES (v_id, p_type, p_name, p_bytes);
  END IF;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION desktopfx$object_dir(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_level INTEGER, p_type INTEGER, p_name VARCHAR,
  p_max INTEGER, OUT items REFCURSOR) AS $$
BEGIN
  OPEN items FOR SELECT name FROM desktopfx_object
   WHERE login_id = desktopfx$login_id(p_level, p_user, p_profile, false) AND type = p_type AND starts_with(name, coalesce(p_name, ''))
   ORDER BY name LIMIT CASE WHEN p_max > 0 THEN p_max END;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION desktopfx$object_ren(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_level INTEGER, p_type INTEGER, p_name VARCHAR,
  p_new_name VARCHAR) RETURNS VOID AS $$
  UPDATE desktopfx_object SET name = p_new_name, modified = now()
   WHERE login_id = desktopfx$login_id(p_level, p_user, p_profile, false) AND type = p_type AND name = p_name
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$object_del(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_level INTEGER, p_type INTEGER, p_name VARCHAR)
RETURNS VOID AS $$
  DELETE FROM desktopfx_object
   WHERE login_id = desktopfx$login_id(p_level, p_user, p_profile, false) AND type = p_type AND name = p_name
$$ LANGUAGE sql;

-- Server messages valid now and newer than valid_from, for this user and profile; the two times give the clock offset
CREATE FUNCTION desktopfx$multicast_dir(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_valid_from TIMESTAMP, p_max INTEGER,
  OUT receive_time TIMESTAMP, OUT transmit_time TIMESTAMP, OUT items REFCURSOR) AS $$
BEGIN
  receive_time := clock_timestamp()::TIMESTAMP;
  OPEN items FOR SELECT id, name, message, valid_from, valid_to, attachment_type FROM desktopfx_multicast
   WHERE (user_code IS NULL OR user_code = p_user) AND (profile_code IS NULL OR profile_code = p_profile)
     AND (p_valid_from IS NULL OR valid_from > p_valid_from) AND valid_from <= receive_time
     AND (valid_to IS NULL OR valid_to > receive_time)
   ORDER BY valid_from, id LIMIT CASE WHEN p_max > 0 THEN p_max END;
  transmit_time := clock_timestamp()::TIMESTAMP;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION desktopfx$multicast_get(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_id NUMERIC,
  OUT valid_from TIMESTAMP, OUT valid_to TIMESTAMP, OUT name VARCHAR, OUT message VARCHAR, OUT attachment_type VARCHAR,
  OUT attachment BYTEA) AS $$
  SELECT m.valid_from, m.valid_to, m.name, m.message, m.attachment_type, m.attachment FROM desktopfx_multicast m
   WHERE m.id = p_id AND (m.user_code IS NULL OR m.user_code = p_user) AND (m.profile_code IS NULL OR m.profile_code = p_profile)
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$mresponse_add(p_user VARCHAR, p_profile INTEGER, p_station VARCHAR, p_multicast_id NUMERIC,
  p_request_time TIMESTAMP, p_message VARCHAR, p_attachment_type VARCHAR, p_attachment BYTEA, OUT response_id NUMERIC) AS $$
  INSERT INTO desktopfx_mresponse (multicast_id, user_code, profile_code, station_code, request_time, message, attachment_type, attachment)
  VALUES (p_multicast_id, p_user, p_profile, p_station, p_request_time, p_message, p_attachment_type, p_attachment)
  RETURNING id
$$ LANGUAGE sql;

-- Plugins stored by the loader: '-' = all, else 'VENDOR-' = VENDOR[n]-NAME
CREATE FUNCTION desktopfx$plugin_xml(p_like VARCHAR, OUT plugins REFCURSOR) AS $$
BEGIN
  OPEN plugins FOR SELECT name, xml FROM desktopfx_plugin
   WHERE enabled = 1 AND (p_like = '-' OR name ~ ('^' || rtrim(p_like, '-') || '[0-9]*-')) ORDER BY name;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION desktopfx$plugin_max(p_like VARCHAR, OUT max_modified TIMESTAMP) AS $$
  SELECT max(modified) FROM desktopfx_plugin
   WHERE enabled = 1 AND (p_like = '-' OR name ~ ('^' || rtrim(p_like, '-') || '[0-9]*-'))
$$ LANGUAGE sql;

CREATE FUNCTION desktopfx$startup(p_user VARCHAR, p_profile INTEGER, p_serial VARCHAR, p_answer VARCHAR, p_request BYTEA,
  OUT version INTEGER, OUT bytes BYTEA, OUT digest BYTEA) AS $$
  SELECT s.version, s.bytes, s.digest FROM desktopfx_startup s ORDER BY s.version DESC LIMIT 1
$$ LANGUAGE sql;
