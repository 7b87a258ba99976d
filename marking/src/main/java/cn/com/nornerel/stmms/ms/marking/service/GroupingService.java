/*
 * Splits markers into a fixed number of new marker groups in round-robin order, copies each
 * marker's work id and subject onto its group, then saves all groups in one call and returns them.
 */
package cn.com.nornerel.stmms.ms.marking.service;

import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkerGroup;
import cn.com.nornerel.stmms.ms.core.repository.MarkerGroupRepo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupingService {
    @Autowired
    private MarkerGroupRepo markerGroupRepo;

    public List<MarkerGroup> autoGrouping(int count, Iterable<MarkUser> markers) {
        List<MarkerGroup> groups = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            groups.add(new MarkerGroup());
        }
        Iterator<MarkUser> iterator = markers.iterator();
        int idx = 0;
        while (iterator.hasNext()) {
            // Wraps back to the first group. With count 3 and five markers, groups get markers 1
            // and 4, 2 and 5, and 3. A count of zero with any marker throws
            // IndexOutOfBoundsException at groups.get(0).
            if (idx >= count) {
                idx = 0;
            }
            MarkUser marker = iterator.next();
            // These setters overwrite on every assignment, so a group keeps the work id and
            // subject of the last marker added to it.
            groups.get(idx).setWorkId(marker.getWorkId());
            groups.get(idx).setSubject(marker.getSubject());
            groups.get(idx).addMarker(marker);
            idx++;
        }
        markerGroupRepo.save(groups);
        return groups;
    }
}
