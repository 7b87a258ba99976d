INSERT IGNORE INTO organization (id, abbreviation) VALUES (1, 'stmms');
-- 试评复制考生(同准考证号)与早先的唯一索引冲突: 旧库去掉它, 实体里改为普通索引
ALTER TABLE student DROP INDEX IF EXISTS exam_number;
