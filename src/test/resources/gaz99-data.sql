INSERT INTO l_scheme VALUES (1, 'ADL Gazetteer Protocol place status terms'),
  (2, 'ADL Feature Type Thesaurus'), (3, 'relationship types'), (4, 'FIPS');
INSERT INTO l_scheme_term VALUES (101, 1, 'current'), (102, 1, 'former'), (201, 2, 'cities'),
  (202, 2, 'streams'), (203, 2, 'states'), (926, 2, 'elevation models'), (301, 3, 'part of');
INSERT INTO g_collection VALUES (1, 'Test places', 'made for the tests', 'none');
INSERT INTO g_time_period VALUES (1, 101), (2, 102);
INSERT INTO g_feature VALUES (1001, 1, 'tester', '2026-12-17', 1), (1002, 1, 'tester', '2026-12-17', 1),
  (1003, 1, 'tester', '2026-12-17', 1), (1004, 2, 'tester', '2026-12-17', 1),
  (1005, 1, 'tester', '2026-12-17', 1);
INSERT INTO g_feature_code VALUES (1001, '0807850', 4), (1003, '08', 4);
INSERT INTO g_feature_displayname VALUES (1001, 'Boulder'), (1002, 'Boulder Creek'), (1003, 'Colorado'),
  (1004, 'src/test/resources/flagstaff-raster.txt');
INSERT INTO g_feature_name VALUES (1001, 'Boulder', true), (1001, 'Boulder City', false),
  (1002, 'Boulder Creek', true), (1003, 'Colorado', true), (1003, 'State of Colorado', false),
  (1004, 'Flagstaff Mountain', true);
INSERT INTO g_location VALUES (1001, -105.30, -105.18, 39.96, 40.09, 'primary'),
  (1002, -105.55, -104.95, 39.98, 40.13, 'primary'), (1003, -109.05, -102.04, 37.0, 41.0, 'primary'),
  (1004, -105.31, -105.29, 39.99, 40.01, 'primary');
INSERT INTO g_classification VALUES (1001, 201, true), (1002, 202, true), (1003, 203, true), (1004, 926, true),
  (1005, 926, true);
INSERT INTO g_related_feature VALUES (1001, 301, 'Colorado', 1003), (1002, 301, 'Colorado', 1003);
