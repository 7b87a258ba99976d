/*
 * Checks BultInAccountUtil.createAccout against mocked repositories. For organization 3 with
 * abbreviation GZ and work 7, it expects a single batch save of accounts; for an unknown
 * organization, it expects a refusal. Passwords come from a spied real RandomUtils, so they are
 * truly random and are checked by pattern rather than by value. The mocked repository knows no
 * login name other than gz-qc, so every other name counts as new.
 */
package cn.com.nornerel.stmms.ms.admin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cn.com.nornerel.stmms.ms.core.domain.Organization;
import cn.com.nornerel.stmms.ms.core.domain.Work;
import cn.com.nornerel.stmms.ms.core.domain.user.MarkUser;
import cn.com.nornerel.stmms.ms.core.domain.user.Role;
import cn.com.nornerel.stmms.ms.core.repository.MarkUserRepo;
import cn.com.nornerel.stmms.ms.core.repository.OrganizationRepo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class BultInAccountUtilTest {

    @Mock
    MarkUserRepo markUserRepo;
    @Mock
    OrganizationRepo organizationRepo;
    @Spy
    RandomUtils randomUtils = new RandomUtils();
    @InjectMocks
    BultInAccountUtil util;

    private Work work = new Work();

    @Before
    public void setUp() {
        Organization organization = new Organization();
        organization.setId(3L);
        organization.setAbbreviation("GZ");
        when(organizationRepo.findOne(3L)).thenReturn(organization);
        work.setId(7L);
        work.setOrganizationId(3L);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void createsOrganizationAccountsAndTenDisabledScanAccountsPerWork() {
        when(markUserRepo.findByLoginName("gz-qc")).thenReturn(new MarkUser());

        util.createAccout(work);

        // verify expects exactly one call by default, so spreading the accounts over two save
        // calls would fail the test.
        ArgumentCaptor<Iterable> saved = ArgumentCaptor.forClass(Iterable.class);
        verify(markUserRepo).save(saved.capture());
        Map<String, MarkUser> users = new HashMap<>();
        for (MarkUser u : (List<MarkUser>) saved.getValue()) {
            users.put(u.getLoginName(), u);
            assertEquals(Long.valueOf(3L), u.getOrganizationId());
            // Pattern means six or more letters and digits with at least one of each; the password
            // itself is used as the failure message.
            assertTrue(u.getPassword(), u.getPassword().matches("(?=.*[A-Za-z])(?=.*[0-9])[A-Za-z0-9]{6,}"));
        }
        // gz-qc already exists: not created again
        assertEquals(11, users.size());
        MarkUser inspection = users.get("gz-inspection");
        assertEquals(Role.INSPECTION, inspection.getRole());
        assertEquals(Long.valueOf(0L), inspection.getWorkId());
        assertTrue(inspection.isEnabled());
        for (int i = 1; i <= 10; i++) {
            // %02d pads to two digits: i=1 gives gz-7-scan01 and i=10 gives gz-7-scan10, where 7
            // is the work id.
            MarkUser scan = users.get(String.format("gz-7-scan%02d", i));
            assertEquals(Role.COLLECTOR, scan.getRole());
            assertEquals(Long.valueOf(7L), scan.getWorkId());
            assertTrue(!scan.isEnabled());
        }
    }

    @Test
    public void unknownOrganizationIsRefused() {
        // Organization 4 has no stub, so findOne returns Mockito's default null.
        work.setOrganizationId(4L);
        try {
            util.createAccout(work);
            fail();
        } catch (RuntimeException e) {
            assertEquals("机构不存在", e.getMessage());
        }
    }
}
