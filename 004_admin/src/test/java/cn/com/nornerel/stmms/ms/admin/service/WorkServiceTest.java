package cn.com.nornerel.stmms.ms.admin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cn.com.nornerel.stmms.ms.core.domain.enums.TrialEnum;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.repository.WorkRepo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class WorkServiceTest {

    @Mock
    WorkRepo workRepo;
    @Mock
    PaperRepo paperRepo;
    @InjectMocks
    WorkService workService;

    @Test
    public void workWithPapersIsNotDeleted() {
        when(paperRepo.countByWorkIdAndTest(1L, TrialEnum.DEFAULT.getId())).thenReturn(5L);
        try {
            workService.delete(1L);
            fail();
        } catch (RuntimeException e) {
            assertEquals("该评卷工作已有数据，不能删除", e.getMessage());
        }
        verify(workRepo, never()).delete(1L);

        when(paperRepo.countByWorkIdAndTest(2L, TrialEnum.DEFAULT.getId())).thenReturn(0L);
        workService.delete(2L);
        verify(workRepo).delete(2L);
    }
}
