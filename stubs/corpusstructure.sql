-- Stand-in for the archive's corpus structure database: the corpus tree, the objects' URLs
-- (url_type 1 Unix-style, 2 Windows-style) and their readers.
create table nodes (
    node_id text primary key,
    parent_id text references nodes,
    name text not null,
    format text,
    node_type integer not null
);

create table urls (
    node_id text references nodes,
    url_type integer,
    url text not null,
    primary key (node_id, url_type)
);

-- a row whose user_id is null opens the node to everybody, signed in or not
create table readers (
    node_id text references nodes,
    user_id text
);
