/*
 * Spring Data JPA repository for attachment entities keyed by a Long id, with specification
 * queries and one lookup by work, subject, file type and exam number.
 */
package cn.com.nornerel.stmms.ms.core.repository;

import cn.com.nornerel.stmms.ms.core.domain.Attachment;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 附件
 *
 */
@Repository
public interface AttachmentRepo extends JpaRepository<Attachment, Long>, JpaSpecificationExecutor {

    /**
     * Single-result derived query: returns null when nothing matches and throws if several rows
     * match.
     */
    Attachment findByWorkIdAndSubjectAndFileTypeAndExamNumber(Long workId, String subject, String fileType, String examNumber);

}
