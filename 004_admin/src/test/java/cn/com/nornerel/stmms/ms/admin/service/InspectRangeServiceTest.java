package cn.com.nornerel.stmms.ms.admin.service;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cn.com.nornerel.stmms.ms.core.domain.InspectRange;
import cn.com.nornerel.stmms.ms.core.domain.InspectRange.InspectRangeType;
import cn.com.nornerel.stmms.ms.core.domain.InspectStudent;
import cn.com.nornerel.stmms.ms.core.domain.Paper;
import cn.com.nornerel.stmms.ms.core.repository.InspectRangeRepo;
import cn.com.nornerel.stmms.ms.core.repository.InspectStudentRepo;
import cn.com.nornerel.stmms.ms.core.repository.PaperRepo;
import cn.com.nornerel.stmms.ms.core.vo.Subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class InspectRangeServiceTest {

    @Mock
    InspectRangeRepo inspectRangeRepo;
    @Mock
    InspectStudentRepo inspectStudentRepo;
    @Mock
    PaperRepo paperRepo;
    @InjectMocks
    InspectRangeService service;

    @Before
    public void setUp() {
        // totals A 120, B 135, C 100, D 90; best single subject A 50, B 45, C 80, D 30
        List<Paper> papers = new ArrayList<>();
        papers.addAll(student("A", "川", 50, 40, 30));
        papers.addAll(student("B", "川", 45, 45, 45));
        papers.addAll(student("C", "渝", 80, 10, 10));
        papers.addAll(student("D", "渝", 30, 30, 30));
        when(paperRepo.findByWorkId(1L)).thenReturn(papers);
        when(inspectRangeRepo.save(any(InspectRange.class))).thenAnswer(i -> i.getArguments()[0]);
    }

    @Test
    public void totalScoreAboveCondition() {
        assertEquals(new TreeSet<>(Arrays.asList("A", "B")), selected(InspectRangeType.ZF, 110));
    }

    @Test
    public void bestSingleSubjectAboveCondition() {
        assertEquals(new TreeSet<>(Arrays.asList("C")), selected(InspectRangeType.DKFS, 60));
    }

    @Test
    public void topTotalsPerSourcePlace() {
        assertEquals(new TreeSet<>(Arrays.asList("B", "C")), selected(InspectRangeType.SYD, 1));
    }

    @SuppressWarnings("unchecked")
    private Set<String> selected(InspectRangeType type, int condition) {
        InspectRange range = new InspectRange();
        range.setWorkId(1L);
        range.setType(type);
        range.setCondition(condition);
        service.save(range);

        ArgumentCaptor<Iterable> saved = ArgumentCaptor.forClass(Iterable.class);
        verify(inspectStudentRepo).save(saved.capture());
        Set<String> examNumbers = new TreeSet<>();
        for (InspectStudent s : (List<InspectStudent>) saved.getValue()) {
            examNumbers.add(s.getExamNumber());
        }
        assertEquals(examNumbers.size(), range.getStudentCount());
        return examNumbers;
    }

    private List<Paper> student(String examNumber, String sourceName, double sc, double sm, double sx) {
        List<Paper> papers = new ArrayList<>();
        Subject[] subjects = {Subject.SC, Subject.SM, Subject.SX};
        double[] scores = {sc, sm, sx};
        for (int i = 0; i < 3; i++) {
            Paper p = new Paper();
            p.setExamNumber(examNumber);
            p.setSourceName(sourceName);
            p.setSubject(subjects[i]);
            p.setScore(scores[i]);
            papers.add(p);
        }
        return papers;
    }
}
