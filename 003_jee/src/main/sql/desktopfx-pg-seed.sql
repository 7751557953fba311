-- PELNOREX DesktopFX: seed data for tries and tests (run after desktopfx-pg.sql)
-- User DESKTOPFX, password desktopfx, profile 1, station STATION1 (its serial is taken at the first login)
INSERT INTO desktopfx_user (user_code, estado, familia, nombres, apellido_pat, apellido_mat, fec_cre_usu,
  fec_vig_desd, fec_vig_hast, password, psw_tipo, psw_estado, psw_vig_desd, psw_dias_caduc, email, error_login)
VALUES ('DESKTOPFX', 'HA', 'ASI', 'Desktop', 'User', 'FX', '2024-01-01:00:00:00.000000',
  20240101, 29991231, 'desktopfx', 'NCA', 'VIG', 20240101, 0, 'desktopfx@localhost', 0);
INSERT INTO desktopfx_profile (profile_code, name, familia, profile_type, menu_name, service_name, props_name)
VALUES (1, 'DesktopFX', 'ASI', 1, 'MENU', 'SERVICES', 'PROFILE');
INSERT INTO desktopfx_user_profile (user_code, profile_code) VALUES ('DESKTOPFX', 1);
INSERT INTO desktopfx_station (nombre, familia, habilitado) VALUES ('STATION1', 'ASI', 'S');
-- The startup configuration that /startup.jnlp serves (empty)
INSERT INTO desktopfx_startup (version, bytes) VALUES (1, ''::bytea);
