-- Applied at every start; each statement leaves existing tables and rows as they are.
CREATE TABLE IF NOT EXISTS organizations (
    id   UUID PRIMARY KEY,
    name TEXT NOT NULL
);
INSERT INTO organizations (id, name) VALUES ('00000000-0000-0000-0000-000000000001', 'Default')
ON CONFLICT (id) DO NOTHING;

CREATE TABLE IF NOT EXISTS users (
    id              UUID PRIMARY KEY DEFAULT gen_random_uuid(),
    email           TEXT NOT NULL UNIQUE,
    password        TEXT,
    given_name      TEXT,
    family_name     TEXT,
    name            TEXT,
    nickname        TEXT,
    picture         TEXT,
    locale          TEXT,
    phone_number    TEXT,
    super_admin     BOOLEAN NOT NULL DEFAULT FALSE,
    last_login_date TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS organization_members (
    organization_id UUID NOT NULL REFERENCES organizations (id) ON DELETE CASCADE,
    user_id         UUID NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    admin           BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (organization_id, user_id)
);

-- A group lists the external (LDAP or OIDC) group names it maps.
CREATE TABLE IF NOT EXISTS groups (
    id              UUID PRIMARY KEY DEFAULT gen_random_uuid(),
    name            TEXT NOT NULL,
    external_groups TEXT[] NOT NULL DEFAULT '{}'
);
CREATE TABLE IF NOT EXISTS group_members (
    group_id UUID NOT NULL REFERENCES groups (id) ON DELETE CASCADE,
    user_id  UUID NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    PRIMARY KEY (group_id, user_id)
);

CREATE TABLE IF NOT EXISTS application_groups (
    id              UUID PRIMARY KEY DEFAULT gen_random_uuid(),
    name            TEXT NOT NULL,
    external_groups TEXT[] NOT NULL DEFAULT '{}'
);
CREATE TABLE IF NOT EXISTS application_group_members (
    group_id UUID NOT NULL REFERENCES application_groups (id) ON DELETE CASCADE,
    user_id  UUID NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    PRIMARY KEY (group_id, user_id)
);

CREATE TABLE IF NOT EXISTS audit_log (
    id              BIGSERIAL PRIMARY KEY,
    created_at      TIMESTAMPTZ NOT NULL DEFAULT now(),
    event_type      TEXT NOT NULL,
    message         TEXT NOT NULL,
    service         TEXT NOT NULL,
    organization_id UUID NOT NULL,
    whodunnit       TEXT NOT NULL,
    resource_type   TEXT NOT NULL,
    resource_id     TEXT NOT NULL,
    diff            JSONB NOT NULL,
    reason          TEXT
);

CREATE TABLE IF NOT EXISTS refresh_tokens (
    token      TEXT PRIMARY KEY,
    data       JSONB NOT NULL,
    expires_at TIMESTAMPTZ NOT NULL
);

CREATE TABLE IF NOT EXISTS session_values (
    session_id TEXT NOT NULL,
    key        TEXT NOT NULL,
    value      BYTEA NOT NULL,
    PRIMARY KEY (session_id, key)
);
