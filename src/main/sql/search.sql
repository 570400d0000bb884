-- The search database: the tiers and time-aligned annotations of the archive's transcriptions,
-- and the per-user stored values.
create schema search;

create table search.tiers (
    tier_id serial primary key,
    node_id text not null,
    tier_name text,
    tier_type text,
    participant text,
    transcription_type integer not null
);

create table search.annotations (
    ann_id serial primary key,
    tier_id integer not null references search.tiers,
    position integer not null,
    begin_time bigint not null,
    end_time bigint not null,
    aligned boolean not null default true,
    value text not null
);

create index annotations_tier_position on search.annotations (tier_id, position);

create table search.persistent (
    user_id text not null,
    key text not null,
    value text,
    primary key (user_id, key)
);
