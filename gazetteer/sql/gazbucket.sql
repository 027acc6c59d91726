-- gazbucket: what the gazetteer searches; holding ids are gaz99 feature ids.
CREATE TABLE j_holding (holding_id integer PRIMARY KEY, n_bounding_coord double precision,
  s_bounding_coord double precision, e_bounding_coord double precision, w_bounding_coord double precision);
-- the terms of the vocabularies (feature types, place status terms)
CREATE TABLE j_type (type_id integer PRIMARY KEY, vocabulary text, name text);
-- each type with itself and with each broader type
CREATE TABLE j_ancestor_type (type_id integer, ancestor_type_id integer);
CREATE TABLE j_holding_type (holding_id integer, type_id integer);
CREATE TABLE j_name (holding_id integer, name text);
-- external identifiers and codes, by namespace (or code scheme)
CREATE TABLE j_identifier (holding_id integer, namespace text, identifier text);
CREATE TABLE j_relationship (holding_id integer, relation text, related_holding_id integer);
CREATE TABLE i_feature_footprint (feature_id integer PRIMARY KEY, footprint geometry, path geometry,
  geom geometry, envelope geometry, geom_x double precision, geom_y double precision,
  dimension integer, radius double precision);
