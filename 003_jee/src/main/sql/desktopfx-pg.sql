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
