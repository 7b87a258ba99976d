/*
 * Turns a MarkUser into a MarkerDTO in two shapes: toDTO fills marking fields and reads the
 * matching MarkSubject from the repository to add its stage, while toScanDTO copies login and
 * account fields without any repository call; both return null for a null user.
 */
package cn.com.nornerel.stmms.ms.marking.assembler;

import cn.com.nornerel.stmms.ms.core.domain.MarkSubject;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.repository.MarkSubjectRepo;
import cn.com.nornerel.stmms.ms.marking.dto.MarkerDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MarkerAssembler {

    /**
     * Read only by toDTO, to resolve the subject record from the id it builds.
     */
    @Autowired
    private MarkSubjectRepo markSubjectRepo;

    public MarkerDTO toDTO(MarkUser marker) {
        MarkerDTO markerDTO = null;
        if (marker != null) {
            markerDTO = new MarkerDTO();
            markerDTO.setId(marker.getId());
            markerDTO.setName(marker.getName());
            markerDTO.setMarkRight(marker.getMarkRight());
            markerDTO.setSubject(marker.getSubject());
            markerDTO.setWorkId(marker.getWorkId());
            // The subject id joins work id and subject with a hyphen, e.g. work id 12 and subject
            // MATH give "12-MATH"; getSubject must not be null here.
            String markSubjectId = marker.getWorkId() + "-" + marker.getSubject().toString();
            // A record must exist for this id, since its stage is read below without a null check.
            MarkSubject markSubject = markSubjectRepo.findOne(markSubjectId);
            markerDTO.setMarkSubjectId(markSubjectId);
            markerDTO.setMarkStage(markSubject.getStage());
            markerDTO.setGroupId(String.valueOf(marker.getGroupId()));
        }
        return markerDTO;
    }

    /**
     * Carries login name, password, enabled flag and role, which toDTO leaves unset, but no
     * subject, stage or group.
     */
    public MarkerDTO toScanDTO(MarkUser marker) {
        MarkerDTO markerDTO = null;
        if (marker != null) {
            markerDTO = new MarkerDTO();
            markerDTO.setId(marker.getId());
            markerDTO.setLoginName(marker.getLoginName());
            markerDTO.setName(marker.getName());
            markerDTO.setWorkId(marker.getWorkId());
            markerDTO.setPassword(marker.getPassword());
            markerDTO.setEnabled(marker.isEnabled());
            markerDTO.setRole(marker.getRole());
        }
        return markerDTO;
    }
}
