INSERT IGNORE INTO organization (id, abbreviation) VALUES (1, 'stmms');
